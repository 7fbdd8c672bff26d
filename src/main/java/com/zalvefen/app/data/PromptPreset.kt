/*
 * Holds a named prompt with a hint; builtin defaults to false and order to zero.
 */
package com.zalvefen.app.data

data class PromptPreset(
    val id: String,
    val name: String,
    val hint: String,
    val prompt: String,
    val builtin: Boolean = false,
    val order: Int = 0
)
