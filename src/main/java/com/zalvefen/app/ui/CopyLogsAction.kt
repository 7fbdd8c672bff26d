/*
 * Callback that copies all log entries, reading the Compose state only when invoked, so it sees
 * the list as it is at that moment.
 */
package com.zalvefen.app.ui

import android.content.Context

import androidx.compose.runtime.State

import com.zalvefen.app.data.LogEntry

/** 复制当前全部日志。 */
internal class CopyLogsAction(
    private val context: Context,
    private val logs: State<List<LogEntry>>,
) : () -> Unit {
    override fun invoke() { copyLogs(context, logs.value) }
}
