/*
 * Builds the app's home screen in Jetpack Compose as a scrolling column of cards: brand header,
 * run controls, a permission checklist, the current prompt preset, a battery tip and footer notes.
 * HomeScreen collects AutomationController's state and reads SettingsStore, then hands that state
 * and the three permission flags down to the item composables. A once-a-second ticker makes the
 * elapsed-time text be recomputed while the screen is composed. The battery tip and HomeScreen
 * share one remembered showGuide flag: the tip sets it to open a guide dialog, and dismissing the
 * dialog clears it.
 */
package com.zalvefen.app.ui

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.PromptPreset
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.service.AutomationController
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(accessibility: Boolean, overlay: Boolean, battery: Boolean, onGoApi: () -> Unit, onGoPrompts: () -> Unit) {
    val context = LocalContext.current
    // The State object itself is kept so it can be handed to item composables, while the delegated
    // state below reads its current value here.
    val runState = AutomationController.state.collectAsState()
    val state by runState
    // Configuration and preset are read directly on each composition rather than collected from a
    // flow here.
    val configured = SettingsStore.isConfigured()
    val preset = SettingsStore.currentPreset()
    // Remembered so the dialog's open state survives recomposition; it is also passed into
    // HomeScreenBatteryTip, which writes it.
    val showGuide = remember { mutableStateOf(false) }
    val tick = remember { mutableLongStateOf(0L) }
    // Ticks once a second so the elapsed text is recomputed.
    LaunchedEffect(Unit) {
        // With the Unit key the loop starts once when HomeScreen enters composition, and the
        // coroutine is cancelled at delay when it leaves, which ends the otherwise endless loop.
        while (true) {
            delay(1000)
            tick.longValue += 1
        }
    }
    // Recomputed whenever any key changes; the tick key guarantees a fresh value at least once a
    // second even when the run state itself stays the same.
    val elapsed = remember(tick.longValue, state.running, state.step, state.finishedAt) { AutomationController.elapsedText() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The first two items call a function and then invoke its result with the item scope this
        // as the receiver.
        item { HomeScreenBrandItem(runState)(this) }
        item { HomeScreenGlassCardItem(configured, runState, elapsed, onGoPrompts, onGoApi, context)(this) }
        item { HomeScreenChecklist(accessibility, overlay, battery, context) }
        item { HomeScreenPreset(preset, onGoPrompts) }
        item { HomeScreenBatteryTip(battery, context, showGuide) }
        item { HomeScreenFooter() }
    }

    // The dialog sits outside the LazyColumn and is composed only while the shared flag is true.
    if (showGuide.value) {
        AlertDialog(
            onDismissRequest = { showGuide.value = false },
            confirmButton = { TextButton(onClick = { showGuide.value = false }) { DismissButtonLabel() } },
            title = { DialogTitle() },
            text = { DialogText() },
            containerColor = milk
        )
    }
}

@Composable
private fun CheckRow(title: String, desc: String, done: Boolean, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // A done row gets a faint sage circle with a check mark, otherwise a hairline circle with
        // a dot.
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (done) sage.copy(0.16f) else hairLine), contentAlignment = Alignment.Center) {
            Text(if (done) "✓" else "·", color = if (done) sageDeep else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = muted, fontSize = 11.sp, lineHeight = 15.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // Clicking is disabled once done, so a granted permission's label is inert; clip comes
        // before clickable so the press ripple is rounded too.
        Text(action, color = if (done) muted else sageDeep, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !done, onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp))
    }
}

@Composable
private fun GuideStep(index: String, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.size(20.dp).clip(CircleShape).background(sage.copy(0.14f)), contentAlignment = Alignment.Center) {
            Text(index, color = sageDeep, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(text, color = softInk, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(start = 9.dp))
    }
}

/**
 * When running, the outer halo breathes with the infinite transition; when idle it stays at full
 * radius, although the transition keeps animating.
 */
@Composable
internal fun PulseOrb(running: Boolean) {
    val infinite = rememberInfiniteTransition(label = "orb")
    // Pulse goes from 0.88 to 1.1 over 1900 ms and then reverses, so one full breath takes 3.8 s.
    val pulse by infinite.animateFloat(initialValue = 0.88f, targetValue = 1.1f, animationSpec = infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "orb_pulse")
    val scale = if (running) pulse else 1f
    Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // In the 78 dp box r is 39 dp, so the halo radius swings between about 34.3 dp and
            // 42.9 dp and can reach past the box edge.
            val r = size.minDimension / 2f
            drawCircle(brush = Brush.radialGradient(listOf(sage.copy(0.34f), Color(0x00FFFFFF))), radius = r * scale)
            drawCircle(color = Color(0xBFFFFFFF), radius = r * 0.72f)
            // Drawn after the 0.72 disc, this translucent layer sits on top of it, so the inner
            // area carries both layers and a thin lighter ring remains between 0.72r and 0.8r.
            drawCircle(color = Color(0x66FFFFFF), radius = r * 0.8f)
            // The core disc is about 14.4 dp in radius, just under the 22 dp sparkle icon drawn
            // over it.
            drawCircle(brush = Brush.linearGradient(listOf(sage, sageDeep)), radius = r * 0.37f)
        }
        SparkleIcon(Modifier.size(22.dp), Color.White)
    }
}

@Composable
private fun HomeScreenChecklist(accessibility: Boolean, overlay: Boolean, battery: Boolean, context: Context) {
    GlassCard(padding = 18.dp) {
        SectionLabel("运行前检查")
        // Each row's label flips on its flag, and its action is built from the context by the
        // matching action helper.
        CheckRow("无障碍服务", "用于截屏、点击、滑动和输入文字", accessibility, if (accessibility) "已开启" else "去开启", HomeScreenAccessibilityAction(context))
        CheckRow("悬浮窗权限", "运行时在屏幕上显示当前状态", overlay, if (overlay) "已授权" else "去授权", HomeScreenOverlayAction(context))
        CheckRow("忽略电池优化", "避免切到后台后运行被系统中断", battery, if (battery) "已忽略" else "去设置", HomeScreenBatteryAction(context))
    }
}

@Composable
private fun HomeScreenPreset(preset: PromptPreset, onGoPrompts: () -> Unit) {
    // Shows the preset's name and hint, with a link that calls onGoPrompts to switch presets.
    GlassCard(padding = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionLabel("当前方案")
                Text(preset.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                Text(preset.hint, color = muted, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
            }
            TextLink("切换方案", onGoPrompts)
        }
    }
}

@Composable
private fun HomeScreenBatteryTip(battery: Boolean, context: Context, showGuide: MutableState<Boolean>) {
    // Nothing to show once the system already ignores battery optimisation for this app.
    if (battery) return
    // fillPrimary is false for this card, unlike the other GlassCard calls here.
    GlassCard(padding = 16.dp, fillPrimary = false) {
        Text("后台可能被系统清理", color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
        Text("部分手机会在切到其他应用后暂停本应用，运行随之中断。", color = muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 3.dp))
        Row(Modifier.padding(top = 6.dp)) {
            // Setting the shared flag makes HomeScreen compose the guide dialog on the next
            // recomposition.
            TextLink("查看设置指南", { showGuide.value = true })
            // Uses the same battery action as the checklist row, so both entry points lead to the
            // same place.
            TextLink("打开设置", HomeScreenBatteryAction(context), color = softInk)
        }
    }
}

@Composable
private fun HomeScreenFooter() {
    Column(Modifier.padding(horizontal = 4.dp)) {
        // Static notes that always show as the last list item, whatever the run or permission
        // state.
        NoteLine("点击开始后请切换到目标页面，离开本应用后才会开始截屏。")
        NoteLine("每一步的截图会发送到你配置的 AI 接口，请只在可信的服务上使用。")
        NoteLine("随时回到本应用点击“停止运行”即可结束。")
    }
}

@Composable
private fun DismissButtonLabel() {
    Text("知道了", color = sageDeep)
}

@Composable
private fun DialogTitle() {
    Text("保持后台运行", color = ink)
}

@Composable
private fun DialogText() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Indexes are passed as strings and shown as given in the badge; the first step points
        // back to the checklist's battery row.
        GuideStep("1", "在清单里点“去设置”，允许本应用忽略电池优化。")
        GuideStep("2", "在系统的应用详情里，把耗电管理设为“无限制”或允许后台活动。")
        GuideStep("3", "部分机型还需在最近任务里锁定本应用，防止被一键清理。")
    }
}
