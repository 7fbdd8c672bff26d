/*
 * Hosts the app's single activity and its Compose root, which switches between four screens
 * through a bottom tab bar. The root holds the selected tab index as the only navigation state,
 * shared by the screens' navigation callbacks and by the tab bar. It re-reads three system
 * permission states whenever the activity resumes and passes them to the home screen.
 * SettingsStore is initialised before any content is set.
 */
package com.zalvefen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.ui.ApiScreen
import com.zalvefen.app.ui.GlassBackground
import com.zalvefen.app.ui.HomeScreen
import com.zalvefen.app.ui.LogScreen
import com.zalvefen.app.ui.PromptScreen
import com.zalvefen.app.ui.muted
import com.zalvefen.app.ui.sage
import com.zalvefen.app.ui.softInk
import com.zalvefen.app.util.SystemStatus

/**
 * SettingsStore.init runs before setContent, so it finishes before MilkyRoot is first composed.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsStore.init(this)
        setContent { MaterialTheme { MilkyRoot() } }
    }
}

@Composable
fun MilkyRoot() {
    val context = LocalContext.current
    // The tab index survives activity recreation such as rotation because it uses
    // rememberSaveable; refreshKey uses plain remember and restarts at 0, which is harmless
    // because the keyed remember calls below run again on a fresh composition anyway.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var refreshKey by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Bump the key on every resume so the permission states below are re-read.
    DisposableEffect(lifecycleOwner) {
        // An observer added while the lifecycle is already resumed is replayed the events up to
        // the current state, so ON_RESUME fires once at registration as well as on each later
        // return to the app.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshKey += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keying the effect on lifecycleOwner means a new owner gets its own observer and the old
        // one is removed, so resumes are never counted twice.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each status check reruns only when refreshKey changes, not on every recomposition; returning
    // from system settings moves the key, for example from 1 to 2, and all three values are read
    // again.
    val accessibility = remember(refreshKey) { SystemStatus.accessibilityEnabled(context) }
    val overlay = remember(refreshKey) { SystemStatus.overlayGranted(context) }
    val battery = remember(refreshKey) { SystemStatus.batteryIgnored(context) }

    Box(Modifier.fillMaxSize()) {
        GlassBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.weight(1f)) {
                // Indexes 0 to 2 pick fixed screens; every other value, which here is only 3,
                // shows the log screen.
                when (tab) {
                    0 -> HomeScreen(
                        accessibility = accessibility,
                        overlay = overlay,
                        battery = battery,
                        onGoApi = { tab = 1 },
                        onGoPrompts = { tab = 2 }
                    )
                    1 -> ApiScreen(onGoHome = { tab = 0 })
                    2 -> PromptScreen(onGoHome = { tab = 0 })
                    else -> LogScreen()
                }
            }
            // The bar writes the tapped index straight back into tab. The navigation-bar inset is
            // applied before the extra padding, so the bar sits above the system navigation area.
            GlassTabBar(
                selected = tab,
                onSelect = { tab = it },
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 18.dp)
                    .padding(top = 6.dp, bottom = 10.dp)
            )
        }
    }
}

/**
 * Label positions are the tab indexes, so their order must match the when branches in MilkyRoot:
 * position 0 is home and position 3 is the log screen.
 */
@Composable
private fun GlassTabBar(selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val tabs = listOf("首页", "接口", "提示词", "日志")
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(16.dp, RoundedCornerShape(26.dp), ambientColor = Color(0x227A684F), spotColor = Color(0x227A684F))
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Color(0xF2FFFDF8), Color(0xD9FFF8EC))))
            .border(1.dp, Brush.linearGradient(listOf(Color(0xF2FFFFFF), Color(0x26FFFFFF))), RoundedCornerShape(26.dp))
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        tabs.forEachIndexed { index, label ->
            val active = index == selected
            // Each tab runs its own animations; switching tabs fades the old tab's tint out while
            // the new one fades in.
            val background by animateColorAsState(
                targetValue = if (active) sage.copy(alpha = .14f) else Color.Transparent,
                label = "tab_bg"
            )
            // The indicator grows from 0 to 14 dp when its tab becomes active; at 0 dp it takes no
            // width and is invisible.
            val indicatorWidth by animateDpAsState(
                targetValue = if (active) 14.dp else 0.dp,
                label = "tab_indicator"
            )
            // The rounded clip comes before background and clickable, so both the tint and the
            // press ripple are rounded, and the vertical padding sits inside the tappable area.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(19.dp))
                    .background(background)
                    .clickable { onSelect(index) }
                    .padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label,
                    color = if (active) softInk else muted,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                )
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(indicatorWidth)
                        .height(3.dp)
                        .clip(CircleShape)
                        .background(sage)
                )
            }
        }
    }
}
