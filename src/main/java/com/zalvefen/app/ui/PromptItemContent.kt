/*
 * Draws one row of a lazy preset list and marks the row whose id matches activeId; its use, edit
 * and delete callbacks are remembered per preset, so they are rebuilt only when that preset
 * changes.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalvefen.app.data.PromptPreset
import com.zalvefen.app.data.SettingsStore

internal class PromptItemContent(
  val items: List<PromptPreset>, 
  val activeId: String, 
  val editing: MutableState<PromptPreset?>, 
  val editName: MutableState<String>, 
  val editHint: MutableState<String>, 
  val editPrompt: MutableState<String>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items.
    val preset = items[index]
    val active = preset.id == activeId
    PresetCard(preset, active, onUse = remember(preset) { PresetSelectAction(preset) }, onEdit = remember(preset) { PresetEditAction(preset, editing, editName, editHint, editPrompt) }, onDelete = remember(preset) { { SettingsStore.deletePreset(preset.id) } })
  }
}
