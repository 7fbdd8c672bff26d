/*
 * Start/stop action: while configured is false it sends the user to API setup, and otherwise it
 * toggles automation through AutomationController.
 */
package com.zalvefen.app.ui

import android.content.Context
import com.zalvefen.app.service.AutomationController

internal class HomeScreenToggleAction(private val configured: Boolean, private val onGoApi: () -> Unit, private val context: Context) : () -> Unit {
    override fun invoke() {
        if (!configured) onGoApi() else AutomationController.toggle(context)
    }
}
