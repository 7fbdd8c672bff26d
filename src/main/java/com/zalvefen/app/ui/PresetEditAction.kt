package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState
import com.zalvefen.app.data.PromptPreset

/**
 * Fills the three edit buffers from the preset, then opens the editor on it.
 */
internal class PresetEditAction(
  val preset: PromptPreset,
  val editing: MutableState<PromptPreset?>,
  val editName: MutableState<String>,
  val editHint: MutableState<String>,
  val editPrompt: MutableState<String>) : () -> Unit {
  override fun invoke() {
    editName.value = preset.name
    editHint.value = preset.hint
    editPrompt.value = preset.prompt
    editing.value = preset
  }
}
