/*
 * Holds a run's status: whether it is running, the step out of maxSteps, status text, the last
 * action, reason and error, and start and finish times; the defaults describe a stopped run at
 * step zero with empty texts.
 */
package com.zalvefen.app.data

data class RunUiState(
    val running: Boolean = false,
    val step: Int = 0,
    val maxSteps: Int = 0,
    val statusText: String = "待机中",
    val lastAction: String = "",
    val lastReason: String = "",
    val lastError: String = "",
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L
)
