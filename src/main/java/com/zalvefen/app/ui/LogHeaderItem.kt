/*
 * Lazy-list header item showing the log screen title and a live entry count.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zalvefen.app.data.LogEntry

/** 日志页头（标题 + 条数胶囊）。 */
internal class LogHeaderItem(private val logs: State<List<LogEntry>>) {
    @Composable
    fun LazyItemScope.Content() = ScreenHeader(
        "TRACE", "运行日志", "AI 的每一步判断、点击坐标和错误都会记录在这里",
    ) {
        // Reading logs.value here recomposes the pill when the list changes; three entries read "3
        // 条".
        Pill(logs.value.size.toString() + " 条", sage)
    }
}
