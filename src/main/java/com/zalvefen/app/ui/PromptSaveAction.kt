/*
 * Saves the edited preset from the three text states, selects it, closes the editor and logs
 * success.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState
import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.PromptPreset
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.data.SettingsStore

internal class PromptSaveAction(
  val current: PromptPreset, 
  val editName: MutableState<String>, 
  val editHint: MutableState<String>, 
  val editPrompt: MutableState<String>, 
  val editing: MutableState<PromptPreset?>) : () -> Unit {
  override fun invoke() {
    // copy keeps current's id, so saving replaces that preset; a blank name or hint gets a
    // default, and only the prompt is trimmed.
    val saved = current.copy(
      name = editName.value.ifBlank { "未命名方案" }, 
      hint = editHint.value.ifBlank { "自定义任务" }, 
      prompt = editPrompt.value.trim())
    SettingsStore.upsertPreset(saved)
    SettingsStore.selectPreset(saved.id)
    editing.value = null
    RunLog.add(LogLevel.SUCCESS, "已保存方案：${saved.name}")
  }
}
