package com.zalvefen.app.data

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object RunLog {
    private const val MAX_ENTRIES = 400
    private val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Ids start at 1 and keep rising, even after clear().
     */
    private val idSeed = AtomicLong(1)

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    fun add(level: LogLevel, message: String) {
        val entry = LogEntry(
            id = idSeed.getAndIncrement(),
            time = LocalTime.now().format(formatter),
            level = level,
            message = message
        )
        // Assigns a new list so StateFlow emits, retrying if another add lands in between. Only
        // the newest 400 entries are kept, dropping the oldest.
        _entries.update { (it + entry).takeLast(MAX_ENTRIES) }
    }

    fun clear() {
        _entries.value = emptyList()
    }
}
