/*
 * Exercises the home screen through Compose UI tests on Robolectric, with the activity and
 * `compose` rule supplied by AppTest. The first test changes three system states behind the
 * screen's back: the enabled accessibility services list, the battery-optimisation exemption and
 * the overlay permission. It then pauses and resumes the activity, checks that the checklist shows
 * the new states, and checks the intent that the remaining row launches. The other two tests
 * follow the battery guide dialog and the main button while no AI interface is set up.
 */
package com.zalvefen.app.ui

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.zalvefen.app.AppTest
import com.zalvefen.app.service.MilkyAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class HomeScreenTest : AppTest() {
    @Test
    fun checklistIsReadAgainOnResumeAndOpensTheMissingSetting() {
        // Checks the starting state first, so the labels asserted later show a re-read rather than
        // initial values.
        compose.onNodeWithText("去开启").assertIsDisplayed()
        val app = compose.activity.application
        // The value is a colon-separated list with the app's component second, so the check has to
        // look past the first entry instead of comparing the whole string.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Service:" + app.packageName + "/" + MilkyAccessibilityService::class.java.name)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // Overlay permission stays denied, so that row keeps the "去授权" button clicked below.
        ShadowSettings.setCanDrawOverlays(false)
        // Stepping down to STARTED pauses the activity and stepping back to RESUMED resumes it
        // without recreating it, so only the resume path can make the screen read the settings
        // again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

        compose.onNodeWithText("已开启").assertIsDisplayed()
        compose.onNodeWithText("已忽略").assertIsDisplayed()
        compose.onNodeWithText("查看设置指南").assertDoesNotExist()
        compose.onNodeWithText("去授权").performClick()
        // Robolectric records started activities on the application shadow, and
        // nextStartedActivity takes the oldest one not yet taken.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
        // Only the NEW_TASK bit is masked, so other flags may be set too.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun batteryTipOpensTheGuideAndItsSettingsPage() {
        compose.onNodeWithText("查看设置指南").performClick()
        compose.onNodeWithText("保持后台运行").assertIsDisplayed()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("保持后台运行").assertDoesNotExist()
        // The guide's settings link starts the system request to ignore battery optimisations.
        compose.onNodeWithText("去设置").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(compose.activity.application).nextStartedActivity.action)
    }

    @Test
    fun mainButtonOpensTheApiTabWhileUnconfigured() {
        // With no API configured, the main button switches to the API settings tab instead of
        // starting a run.
        compose.onNodeWithText("先配置 AI 接口").performClick()
        compose.onNodeWithText("API 设置").assertIsDisplayed()
    }
}
