package com.zalvefen.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ChatServer
import com.zalvefen.app.AppTest
import com.zalvefen.app.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiScreenTest : AppTest() {
    /**
     * Relies on the API tab showing exactly three text fields, in the order base URL, key, model;
     * changing that order breaks every test that calls this.
     */
    private fun fill(baseUrl: String, key: String, model: String) {
        compose.onNodeWithText("接口").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(baseUrl)
        fields[1].performTextReplacement(key)
        fields[2].performTextReplacement(model)
    }

    @Test
    fun savedFieldsPersistAndAQuickPickKeepsTheKey() {
        fill("https://llm.test/v1", "sk-mine", "vision-1")
        compose.onNodeWithText("保存 API").performClick()
        compose.onNodeWithText("API 已保存 ✓").assertExists()
        assertEquals("https://llm.test/v1", prefs().getString("base_url", null))
        assertEquals("sk-mine", prefs().getString("api_key", null))
        assertEquals("vision-1", prefs().getString("model", null))

        // The second "使用" is a quick pick: it replaces base_url and model with its own values but
        // keeps the typed key, both in memory and in prefs.
        compose.onAllNodesWithText("使用")[1].performClick()
        assertEquals("https://open.bigmodel.cn/api/paas/v4", prefs().getString("base_url", null))
        assertEquals("glm-4v-flash", prefs().getString("model", null))
        assertEquals("sk-mine", SettingsStore.apiKey)
        assertEquals("sk-mine", prefs().getString("api_key", null))
    }

    @Test
    fun connectionTestShowsTheReplyOrTheServersError() {
        val server = ChatServer.start(0, "sk-test")
        try {
            // Port 0 gives a free port. The trailing slash is fine because the server matches any
            // path ending in /chat/completions.
            fill("http://127.0.0.1:${server.address.port}/v1/", "sk-test", "stub-vision")
            compose.onNodeWithText("测试连接").performClick()
            // The request runs off the UI thread, so the test polls for up to 10 s instead of
            // asserting at once.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("HTTP 200 · Hello from stub-vision.").fetchSemanticsNodes().isNotEmpty() }

            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("sk-wrong")
            compose.onNodeWithText("测试连接").performClick()
            // Only a prefix of the server's 401 body, so the later type and code fields need not
            // match.
            val failure = "HTTP 401 · {\"error\":{\"message\":\"Incorrect API key provided.\""
            compose.waitUntil(10_000) { compose.onAllNodesWithText(failure, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Stops the server even when a wait times out.
            server.stop(0)
        }
    }

    @Test
    fun completionsUrlAndConfiguredRules() {
        SettingsStore.baseUrl = " https://host/v1/ "
        assertEquals("https://host/v1/chat/completions", SettingsStore.chatCompletionsUrl())
        SettingsStore.baseUrl = "https://host/v1/chat/completions/"
        assertEquals("https://host/v1/chat/completions", SettingsStore.chatCompletionsUrl())

        SettingsStore.apiKey = "sk"
        SettingsStore.model = "m"
        assertTrue(SettingsStore.isConfigured())
        // A blank model counts as unconfigured, as does an empty key.
        SettingsStore.model = " "
        assertFalse(SettingsStore.isConfigured())
        SettingsStore.model = "m"
        SettingsStore.apiKey = ""
        assertFalse(SettingsStore.isConfigured())
    }
}
