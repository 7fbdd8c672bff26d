/*
 * Callable action that opens the overlay permission settings through SystemStatus, using the
 * context it holds.
 */
package com.zalvefen.app.ui

import android.content.Context
import com.zalvefen.app.util.SystemStatus

internal class HomeScreenOverlayAction(private val context: Context) : () -> Unit {
    override fun invoke() = SystemStatus.openOverlaySettings(context)
}
