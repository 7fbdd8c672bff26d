/*
 * Defines the five categories a LogEntry can carry; RunLog.add takes one per entry.
 */
package com.zalvefen.app.data

enum class LogLevel { INFO, AI, ACTION, SUCCESS, ERROR }
