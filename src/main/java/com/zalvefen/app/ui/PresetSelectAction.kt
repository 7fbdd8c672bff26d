package com.zalvefen.app.ui

import com.zalvefen.app.data.PromptPreset
import com.zalvefen.app.data.SettingsStore

/**
 * Makes the preset the active one; selectPreset persists the choice.
 */
internal class PresetSelectAction(val preset: PromptPreset) : () -> Unit {
  override fun invoke() { SettingsStore.selectPreset(preset.id) }
}
