/*
 * Callback that stores each new name text in the shared edit state.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState

internal class PromptNameSetter(val editName: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) { editName.value = it }
}
