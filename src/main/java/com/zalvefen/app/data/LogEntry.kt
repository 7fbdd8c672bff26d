/*
 * Holds one log record; RunLog.add sets id from an increasing counter and time as HH:mm:ss.
 */
package com.zalvefen.app.data

data class LogEntry(
    val id: Long,
    val time: String,
    val level: LogLevel,
    val message: String
)
