/*
 * Callable action that opens the battery settings through SystemStatus, using the context it
 * holds.
 */
package com.zalvefen.app.ui

import android.content.Context
import com.zalvefen.app.util.SystemStatus

internal class HomeScreenBatteryAction(private val context: Context) : () -> Unit {
    override fun invoke() = SystemStatus.openBatterySettings(context)
}
