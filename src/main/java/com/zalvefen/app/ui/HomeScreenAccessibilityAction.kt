/*
 * Callable action that opens the system accessibility settings through SystemStatus, using the
 * context it holds.
 */
package com.zalvefen.app.ui

import android.content.Context
import com.zalvefen.app.util.SystemStatus

internal class HomeScreenAccessibilityAction(private val context: Context) : () -> Unit {
    override fun invoke() = SystemStatus.openAccessibilitySettings(context)
}
