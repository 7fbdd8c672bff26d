/*
 * Stateless singleton callback that clears the run log when invoked.
 */
package com.zalvefen.app.ui

import com.zalvefen.app.data.RunLog

/** 清空运行日志（无捕获）。 */
internal object ClearLogsAction : () -> Unit {
    override fun invoke() { RunLog.clear() }
}
