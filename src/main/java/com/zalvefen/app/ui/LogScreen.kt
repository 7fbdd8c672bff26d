/*
 * Shows the run log as a scrolling list: RunLog entries and AutomationController state are
 * collected as Compose state, then rendered as a header item, a status item and either an empty
 * card or one row per entry. Entries are listed newest first, while the header and status items
 * receive the State objects and read the original order themselves. copyLogs turns a list of
 * entries into plain text on the clipboard and then records an INFO entry of its own in RunLog.
 */
package com.zalvefen.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.LogEntry
import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.service.AutomationController

@Composable
fun LogScreen() {
    // The State object is kept, not only its value, so the header and status items can be handed
    // the same State below.
    val logsState = RunLog.entries.collectAsState()
    val logs by logsState
    val runState = AutomationController.state.collectAsState()
    val context = LocalContext.current
    // Reversed so the newest entry shows first; the header and actions still get the logs State,
    // in its original order.
    val ordered = logs.asReversed()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            with(LogHeaderItem(logsState)) { Content() }
        }
        item {
            LogStatusItem(state = runState, context = context, logs = logsState)(this)
        }
        // The emptiness of ordered always matches logs, since it is a view of the same list.
        if (ordered.isEmpty()) {
            item {
                LogEmptyCard()
            }
        } else {
            // LazyColumn requires keys to be unique across the shown items, so LogItemKey must
            // give distinct keys to distinct entries even when their time and message match.
            items(
                ordered,
                key = LogItemKey,
                contentType = LogItemContentType,
            ) { entry ->
                LogRow(log = entry)
            }
        }
    }
}

@Composable
private fun LogRow(log: LogEntry) {
    // Neither when has an else branch, so each LogLevel value needs a branch here and in the label
    // mapping below.
    val color = when (log.level) {
        LogLevel.INFO -> muted
        LogLevel.AI -> sageDeep
        LogLevel.ACTION -> Color(0xFFB07A54)
        LogLevel.SUCCESS -> sage
        LogLevel.ERROR -> clay
    }
    val label = when (log.level) {
        LogLevel.INFO -> "信息"
        LogLevel.AI -> "判断"
        LogLevel.ACTION -> "操作"
        LogLevel.SUCCESS -> "成功"
        LogLevel.ERROR -> "错误"
    }
    // The clip comes before the background so the fill follows the rounded corners, and the
    // padding comes last so content sits inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x8CFFFDF8))
            .border(1.dp, hairLine, RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(label, color)
                Spacer(Modifier.width(8.dp))
                Text(log.time, color = muted, fontSize = 10.sp, letterSpacing = 0.4.sp)
            }
            Text(
                log.message,
                modifier = Modifier.padding(top = 7.dp),
                color = softInk,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

internal fun copyLogs(context: Context, logs: List<LogEntry>) {
    // The level is dropped from each line, so an entry at time 12:00 with message Start becomes
    // the line "12:00 Start", and an empty list yields an empty string.
    val text = logs.joinToString("\n") { "${it.time} ${it.message}" }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("milky_logs", text))
    // The clipboard text is built before this entry is added, so it never contains this notice,
    // but RunLog.entries then updates and the screen shows it.
    RunLog.add(LogLevel.INFO, "日志已复制到剪贴板")
}

@Composable
private fun LogEmptyCard() {
    GlassCard(padding = 22.dp, fillPrimary = false) {
        Text("还没有日志", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("开始运行后，AI 的判断和每一步操作会显示在这里。", color = muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
