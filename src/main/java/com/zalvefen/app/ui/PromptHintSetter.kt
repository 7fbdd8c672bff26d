/*
 * Callback that writes each new hint text into the shared edit state.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState

internal class PromptHintSetter(val editHint: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) { editHint.value = it }
}
