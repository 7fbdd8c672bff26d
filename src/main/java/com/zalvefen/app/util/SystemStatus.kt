package com.zalvefen.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.zalvefen.app.service.MilkyAccessibilityService

/**
 * Reads and opens the three system settings a run depends on: the accessibility service, the
 * overlay permission and battery optimisation.
 */
object SystemStatus {
    fun accessibilityEnabled(context: Context): Boolean {
        val own = ComponentName(context, MilkyAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        // The setting is a colon-separated list of flattened component names.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
    }

    fun overlayGranted(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun batteryIgnored(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun openAccessibilitySettings(context: Context) = open(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    fun openOverlaySettings(context: Context) =
        open(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))

    fun openBatterySettings(context: Context) =
        open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName)))

    // Callers may pass a non-activity Context, which can only start an activity in a new task.
    private fun open(context: Context, intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
