package com.zalvefen.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.data.RunUiState
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.service.AutomationController
import com.zalvefen.app.service.MilkyAccessibilityService
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the tests that launch MainActivity, each on a fresh app. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    protected fun prefs() = compose.activity.getSharedPreferences("milky_click_settings", Context.MODE_PRIVATE)
}

/**
 * The app's singletons outlive a test in Robolectric's sandbox: this rule, put outside the compose
 * rule, clears them so each test starts the app as a fresh process would.
 */
class FreshApp : ExternalResource() {
    public override fun before() {
        field(SettingsStore::class.java, "sp").set(null, null)
        field(MilkyAccessibilityService::class.java, "instance").set(null, null)
        runState().value = RunUiState()
        RunLog.clear()
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun runState() = field(AutomationController::class.java, "_state").get(null) as MutableStateFlow<RunUiState>

        private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    }
}
