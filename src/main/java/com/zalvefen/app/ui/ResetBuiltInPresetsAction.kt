/*
 * Restores the built-in presets, clears the reset confirmation, refreshes the extra-instruction
 * field from the store and logs the reset.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState

import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.data.SettingsStore

private class ResetBuiltInPresetsAction(
    private val confirmReset: MutableState<Boolean>,
    private val extra: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        SettingsStore.resetBuiltInPresets()
        setConfirmReset(confirmReset, false)
        // Read after the reset so the field shows the store's post-reset value.
        setExtra(extra, SettingsStore.extraInstruction)
        RunLog.add(LogLevel.INFO, "已恢复内置提示词")
    }
}

internal fun setConfirmReset(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setExtra(state: MutableState<String>, value: String) { state.value = value }
