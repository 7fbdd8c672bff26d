/*
 * Callback that sets the reset-confirmation state back to false when invoked.
 */
package com.zalvefen.app.ui

import androidx.compose.runtime.MutableState

private class DismissResetDialogAction(
    private val confirmReset: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setConfirmReset(confirmReset, false)
    }
}
