/*
 * Builds the log list's status card as a lazy-list item from the run state and the log entries.
 * The left column shows the current run status and, when there is one, the last error; the right
 * column holds links to copy all logs and to clear them.
 */
package com.zalvefen.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.LogEntry
import com.zalvefen.app.data.RunUiState

/**
 * Status card at the top of the log list; reading state.value during composition makes it
 * recompose whenever the run state changes.
 */
internal class LogStatusItem(
  private val state: State<RunUiState>,
  private val context: Context,
  private val logs: State<List<LogEntry>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    GlassCard(padding = 16.dp) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the status column take all the width the link column leaves, which pushes
        // the links to the end.
        Column(modifier = Modifier.weight(1f)) {
          SectionLabel("本次状态")
          // Running wins over the step count: running at step 3 shows the in-progress text with 3,
          // stopped at step 3 shows the ended text with 3, and stopped at step 0 shows idle.
          val statusText =
            when {
              state.value.running -> "正在识别 · 第 ${state.value.step} 步"
              state.value.step > 0 -> "已结束 · 共 ${state.value.step} 步"
              else -> "待机中"
            }
          Text(
            text = statusText,
            modifier = Modifier.padding(top = 5.dp),
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
          )
          // An error that is blank or only whitespace is not shown.
          if (state.value.lastError.isNotBlank()) {
            Text(
              text = state.value.lastError,
              modifier = Modifier.padding(top = 3.dp),
              color = clay,
              fontSize = 11.sp,
              lineHeight = 16.sp,
            )
          }
        }
        Column(horizontalAlignment = Alignment.End) {
          // Gets the logs State object itself, not its current list.
          TextLink("复制全部", CopyLogsAction(context, logs), color = softInk)
          Spacer(Modifier.height(8.dp))
          TextLink("清空日志", onClick = ClearLogsAction, color = clay)
        }
      }
    }
  }
}
