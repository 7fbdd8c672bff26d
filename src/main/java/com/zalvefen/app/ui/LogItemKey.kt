package com.zalvefen.app.ui

import com.zalvefen.app.data.LogEntry

// Stable list key for each log entry.
internal object LogItemKey : (LogEntry) -> Any {
  /**
   * Ids must be unique, since LazyColumn rejects duplicate keys.
   */
  override fun invoke(entry: LogEntry): Any = entry.id
}
