package com.zalvefen.app.service

import ChatServer
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.RectF
import android.hardware.HardwareBuffer
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvefen.app.AppTest
import com.zalvefen.app.FreshApp
import com.zalvefen.app.data.AiAction
import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.RunLog
import com.zalvefen.app.data.RunUiState
import com.zalvefen.app.data.SettingsStore
import com.zalvefen.app.ui.ChatApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Stands in for the device's screen capture, which Robolectric's graphics cannot wrap. */
@Implements(Bitmap::class)
class ScreenCaptureBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap =
            Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}

@Config(shadows = [ScreenCaptureBitmap::class])
class AutomationTest : AppTest() {
    private fun connectService(): MilkyAccessibilityService {
        val service = Robolectric.setupService(MilkyAccessibilityService::class.java)
        // What the system does once it has bound the enabled service.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun levels() = RunLog.entries.value.map { it.level }

    @Test
    fun runTapsTheCentreThenEndsWhenTheScreenStaysTheSame() {
        val server = ChatServer.start(0, "sk-test")
        try {
            SettingsStore.baseUrl = "http://127.0.0.1:${server.address.port}/v1"
            SettingsStore.apiKey = "sk-test"
            SettingsStore.model = "stub-vision"
            SettingsStore.maxSteps = 5
            SettingsStore.intervalMs = 0
            val service = connectService()
            compose.onNodeWithText("开始识别").performClick()
            // Fetching nodes lets the main looper run the steps between checks.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("已完成").fetchSemanticsNodes().isNotEmpty() }

            assertEquals(listOf(LogLevel.INFO, LogLevel.AI, LogLevel.ACTION, LogLevel.AI, LogLevel.SUCCESS), levels())
            assertTrue(RunLog.entries.value[1].message.startsWith("stub-vision saw an image of "))
            val gestures = shadowOf(service).gesturesDispatched
            assertEquals(1, gestures.size)
            val tap = RectF().also { gestures[0].description().getStroke(0).path.computeBounds(it, true) }
            assertEquals(RectF(160f, 1200f, 160f, 1200f), tap)
            compose.onNodeWithText("2 / 5").assertIsDisplayed()
            compose.onNodeWithText("任务完成：The screen did not change since the last step.").assertIsDisplayed()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun runWaitsInsideTheAppShowsItsOverlayAndStopsOnTheButton() {
        SettingsStore.apiKey = "sk"
        ShadowSettings.setCanDrawOverlays(true)
        val service = connectService()
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo().apply { packageName = service.packageName })
        compose.onNodeWithText("开始识别").performClick()

        val waiting = "请切换到目标页面，离开本应用后开始截屏"
        compose.onNodeWithText(waiting).assertIsDisplayed()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(compose.activity.application.getSystemService(Context.WINDOW_SERVICE))
        assertEquals(waiting, windows.views.filterIsInstance<TextView>().single().text)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        compose.onNodeWithText("停止运行").performClick()
        assertFalse(AutomationController.state.value.running)
        assertEquals(listOf(LogLevel.INFO, LogLevel.INFO), levels())
        assertTrue(windows.views.filterIsInstance<TextView>().isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).gesturesDispatched.isEmpty())
    }

    @Test
    fun startWithoutTheServiceLogsTheErrorAndStartsNoRun() {
        SettingsStore.apiKey = "sk"
        compose.onNodeWithText("开始识别").performClick()
        assertFalse(AutomationController.state.value.running)
        assertEquals(listOf(LogLevel.ERROR), levels())
        assertEquals(RunLog.entries.value[0].message, AutomationController.state.value.lastError)
    }

    @Test
    fun replyParsingRules() {
        val fenced = "好的：\n```json\n{\"action\":\"swipe\",\"x\":0.5,\"y\":0.8,\"x2\":0.5,\"y2\":0.2,\"reason\":\"翻页\"}\n```"
        assertEquals(AiAction("swipe", 0.5, 0.8, 0.5, 0.2, reason = "翻页", raw = fenced), ChatApi.parseAction(fenced))
        assertEquals(AiAction("wait", raw = "{\"action\":\"wait\"}"), ChatApi.parseAction("{\"action\":\"wait\"}"))
        assertThrows(IllegalStateException::class.java) { ChatApi.parseAction("我会点击登录按钮") }
        assertThrows(IllegalStateException::class.java) { ChatApi.parseAction("{\"x\":0.5}") }
    }

    @Test
    fun performingEachActionKindOnTheService() = runBlocking {
        val service = connectService()
        assertEquals("点击 (80, 600)", AutomationController.perform(service, AiAction("tap", 0.25, 0.25)))
        assertEquals("滑动 (160, 1800) → (160, 600)", AutomationController.perform(service, AiAction("swipe", 0.5, 0.75, 0.5, 0.25)))
        assertEquals(2, shadowOf(service).gesturesDispatched.size)
        assertEquals("等待 5 ms", AutomationController.perform(service, AiAction("wait", ms = 5)))
        assertEquals("完成", AutomationController.perform(service, AiAction("done")))
        // No editable field has focus here, so the text has nowhere to go.
        val noField = runCatching { AutomationController.perform(service, AiAction("input_text", text = "答案")) }.exceptionOrNull()
        assertEquals("没有找到获得焦点的输入框", noField?.message)
        assertTrue(runCatching { AutomationController.perform(service, AiAction("jump")) }.isFailure)
        assertEquals(2, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun elapsedTextRules() {
        assertEquals("00:00", AutomationController.elapsedText())
        FreshApp.runState().value = RunUiState(startedAt = 1_000, finishedAt = 126_000)
        assertEquals("02:05", AutomationController.elapsedText())
        FreshApp.runState().value = RunUiState(running = true, startedAt = System.currentTimeMillis() - 61_000)
        assertEquals("01:01", AutomationController.elapsedText())
    }
}
