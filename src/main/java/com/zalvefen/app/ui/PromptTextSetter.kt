/*
 * Callback that stores each new prompt text in the shared edit state.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState

internal class PromptTextSetter(val editPrompt: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) { editPrompt.value = it }
}
