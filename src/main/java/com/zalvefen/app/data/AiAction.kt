/*
 * Holds one action with two coordinate pairs, text, a duration and reason; every field except
 * action has a zero or empty default.
 */
package com.zalvefen.app.data

data class AiAction(
    val action: String,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val x2: Double = 0.0,
    val y2: Double = 0.0,
    val text: String = "",
    val ms: Long = 0,
    val reason: String = "",
    val raw: String = ""
)
