/*
 * Sets the shared editing state to null whenever it is called as a no-argument callback.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState
import com.zalvefen.app.data.PromptPreset

internal class PromptEditingClear(val editing: MutableState<PromptPreset?>) : () -> Unit {
  override fun invoke() { editing.value = null }
}
