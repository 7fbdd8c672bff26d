package com.zalvefen.app.ui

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
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.service.AutomationController
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(accessibility: Boolean, overlay: Boolean, battery: Boolean, onGoApi: () -> Unit, onGoPrompts: () -> Unit) {
    val context = LocalContext.current
    val state by AutomationController.state.collectAsState()
    val configured = SettingsStore.isConfigured()
    val preset = SettingsStore.currentPreset()
    val showGuide = remember { mutableStateOf(false) }
    val tick = remember { mutableLongStateOf(0L) }
    // Ticks once a second so the elapsed text is recomputed.
    LaunchedEffect(Unit) {
        // This loop ends only when the effect is cancelled, which happens when HomeScreen leaves
        // the composition.
        while (true) {
            delay(1000)
            tick.longValue += 1
        }
    }
    // elapsedText() is not observed state, so these keys force a recompute once per tick and
    // whenever the run starts, stops, advances a step or finishes. Without them the text would
    // freeze.
    val elapsed = remember(tick.longValue, state.running, state.step, state.finishedAt) { AutomationController.elapsedText() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { HomeScreenHeader(state) }
        item { HomeScreenStatus(configured, state, elapsed, onGoPrompts, onGoApi, context) }
        item { HomeScreenChecklist(accessibility, overlay, battery, context) }
        item { HomeScreenPreset(preset, onGoPrompts) }
        item { HomeScreenBatteryTip(battery, context, showGuide) }
        item { HomeScreenFooter() }
    }

    // Both dismiss paths clear the flag, so the dialog can be reopened.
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
        // Clipping before background is what makes the fill circular.
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (done) sage.copy(0.16f) else Color(0x1F6B5B45)), contentAlignment = Alignment.Center) {
            Text(if (done) "✓" else "·", color = if (done) sageDeep else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = muted, fontSize = 11.sp, lineHeight = 15.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // Clipping before clickable rounds the ripple, and padding after it enlarges the tap area.
        // A done row cannot be tapped.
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

@Composable
private fun PulseOrb(running: Boolean) {
    val infinite = rememberInfiniteTransition(label = "orb")
    // The scale swings between 0.88 and 1.1 over 1900ms each way, so the halo's radius moves
    // between 34.32dp and 42.9dp when r is 39dp.
    val pulse by infinite.animateFloat(initialValue = 0.88f, targetValue = 1.1f, animationSpec = infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "orb_pulse")
    // The transition keeps running either way, but the halo stays at its resting radius unless the
    // run is active.
    val scale = if (running) pulse else 1f
    Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half the smaller side keeps every layer inside the 78dp box. For example, r is 39dp,
            // and the layers are 14.43dp, 28.08dp and 31.2dp.
            val r = size.minDimension / 2f
            // Circles are painted in order, so each later call draws over the earlier ones.
            drawCircle(brush = Brush.radialGradient(listOf(sage.copy(0.34f), Color(0x00FFFFFF))), radius = r * scale)
            drawCircle(color = Color(0xBFFFFFFF), radius = r * 0.72f)
            drawCircle(color = Color(0x66FFFFFF), radius = r * 0.8f)
            drawCircle(brush = Brush.linearGradient(listOf(sage, sageDeep)), radius = r * 0.37f)
        }
        SparkleIcon(Modifier.size(22.dp), Color.White)
    }
}
