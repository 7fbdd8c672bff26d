/*
 * Builds the home-screen run card as a lambda that the caller runs inside a Column. The card shows
 * a status header with a pulse orb, a progress bar, three stat blocks, and a row with the
 * start/stop and prompts buttons, followed by a hint line. Every figure is read from `state.value`
 * while the lambda composes. `configured` picks the button label and the hint text, and taps are
 * passed to `HomeScreenToggleAction` or `onGoPrompts`.
 */
package com.zalvefen.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.RunUiState

/**
 * The return value has a `ColumnScope` receiver, so `Modifier.weight` and the stacked `Spacer`s
 * rely on the caller invoking it inside a Column.
 */
internal fun HomeScreenCardContent(
  configured: Boolean,
  state: State<RunUiState>,
  elapsed: String,
  onGoPrompts: () -> Unit,
  onGoApi: () -> Unit,
  context: Context,
): @Composable ColumnScope.() -> Unit = {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A weight of 1 gives this column all the leftover width, which keeps the `PulseOrb` at its
    // own size on the right edge.
    Column(modifier = Modifier.weight(1f)) {
      SectionLabel(text = "AUTO PILOT")
      Text(
        text = if (state.value.running) "正在识别屏幕" else "准备就绪",
        style = MaterialTheme.typography.headlineMedium,
        color = ink,
        modifier = Modifier.padding(top = 7.dp),
      )
      Text(
        text = state.value.statusText,
        color = if (state.value.running) sageDeep else muted,
        fontSize = 12.5.sp,
        modifier = Modifier.padding(top = 5.dp),
      )
      // The reason line appears only when it has visible text, and it is capped at two lines so a
      // long reason cannot stretch the card.
      if (state.value.lastReason.isNotBlank()) {
        Text(
          text = state.value.lastReason,
          color = softInk.copy(alpha = 0.75f),
          fontSize = 11.5.sp,
          lineHeight = 16.sp,
          maxLines = 2,
          modifier = Modifier.padding(top = 3.dp),
        )
      }
    }
    PulseOrb(running = state.value.running)
  }

  Spacer(Modifier.height(18.dp))
  // Progress bar: translucent track with a gradient fill sized to step / maxSteps
  val progress = if (state.value.maxSteps <= 0) 0f else {
    (state.value.step.toFloat() / state.value.maxSteps.toFloat()).coerceIn(0f, 1f)
  }
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(6.dp)
      .clip(RoundedCornerShape(3.dp))
      .background(Color(0x1A6B5B45)),
  ) {
    // The fill spans `progress` of the track's width. For example, step 3 of 10 fills 30%, and
    // step 12 of 10 is clamped to 100%. When `maxSteps` is 0 or less, the fill is empty rather
    // than dividing by zero.
    Box(
      modifier = Modifier
        .fillMaxWidth(progress)
        .height(6.dp)
        .clip(RoundedCornerShape(3.dp))
        .background(Brush.horizontalGradient(listOf(sage, peach))),
    )
  }
  Spacer(Modifier.height(14.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    // This shows the raw counts, so step 12 of 10 reads "12 / 10" even though the bar stops at
    // full.
    StatBlock(label = "进度", value = "${state.value.step} / ${state.value.maxSteps}", modifier = Modifier.weight(1f))
    VerticalHairline()
    StatBlock(label = "用时", value = elapsed, modifier = Modifier.weight(1f).padding(start = 14.dp))
    VerticalHairline()
    // Running takes priority. Otherwise any step above 0 counts as finished, and step 0 counts as
    // idle.
    StatBlock(
      label = "状态",
      value = if (state.value.running) "识别中" else if (state.value.step > 0) "已完成" else "待机",
      modifier = Modifier.weight(1f).padding(start = 14.dp),
    )
  }

  Spacer(Modifier.height(18.dp))
  Row(
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // An unconfigured API overrides the running state, so the label asks for setup first.
    PrimaryButton(
      text = when {
        !configured -> "先配置 AI 接口"
        state.value.running -> "停止运行"
        else -> "开始识别"
      },
      onClick = HomeScreenToggleAction(configured = configured, onGoApi = onGoApi, context = context),
      modifier = Modifier.weight(1f),
      accent = if (state.value.running) clay else sage,
    )
    // The weights 1 and 0.62 give the primary button about 62% and this button about 38% of the
    // width left after the 10dp gap.
    GhostButton(text = "提示词", onClick = onGoPrompts, modifier = Modifier.weight(0.62f))
  }
  Text(
    text = if (configured) "开始后请切换到目标网页，脚本会在你离开本应用后开始截屏。" else "填写接口地址、Key 和视觉模型后即可开始。",
    color = muted,
    fontSize = 11.sp,
    lineHeight = 16.sp,
    modifier = Modifier.padding(top = 10.dp),
  )
}
