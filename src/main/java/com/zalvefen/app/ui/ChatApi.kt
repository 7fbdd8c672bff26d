package com.zalvefen.app.ui

import android.util.Base64
import com.zalvefen.app.data.AiAction
import com.zalvefen.app.data.SettingsStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the configured OpenAI-compatible chat-completions endpoint: a plain text request to test
 * the connection, and the vision request that turns a screenshot into one action.
 */
object ChatApi {
    data class TestResult(val ok: Boolean, val message: String)

    private const val SYSTEM_PROMPT = "你是手机自动操作助手。你会收到任务要求和当前屏幕截图，只回答下一步的一个动作，" +
        "格式为一个 JSON 对象，不要输出其他内容：" +
        "{\"action\":\"tap|swipe|input_text|wait|done\",\"x\":0.5,\"y\":0.5,\"x2\":0.5,\"y2\":0.2,\"text\":\"\",\"ms\":1000,\"reason\":\"简短说明\"}。" +
        "x、y 是点击位置或滑动起点，x2、y2 是滑动终点，都是相对屏幕宽度和高度的 0 到 1 的比例；" +
        "input_text 把 text 写入当前获得焦点的输入框；wait 等待 ms 毫秒；任务完成或无事可做时回答 done。"

    suspend fun testConnection(): TestResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("model", SettingsStore.model)
            .put("max_tokens", 32)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "ping")))
        try {
            val (code, text) = post(body)
            if (code in 200..299) {
                val reply = runCatching { contentOf(text) }.getOrDefault(text)
                TestResult(true, "HTTP $code · ${reply.take(120)}")
            } else {
                TestResult(false, "HTTP $code · ${text.take(200)}")
            }
        } catch (e: IOException) {
            TestResult(false, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Sends the active preset's prompt, the extra instruction and the JPEG screenshot, and parses
     * the model's answer. Throws IOException on an HTTP error and IllegalStateException when the
     * answer holds no action JSON.
     */
    suspend fun nextAction(jpeg: ByteArray): AiAction = withContext(Dispatchers.IO) {
        val task = listOf(SettingsStore.currentPreset().prompt, SettingsStore.extraInstruction).filter { it.isNotBlank() }.joinToString("\n")
        val image = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val user = JSONArray()
            .put(JSONObject().put("type", "text").put("text", task))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", image)))
        val body = JSONObject()
            .put("model", SettingsStore.model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
                .put(JSONObject().put("role", "user").put("content", user)))
        val (code, text) = post(body)
        if (code !in 200..299) throw IOException("HTTP $code · ${text.take(200)}")
        parseAction(contentOf(text))
    }

    /** Reads the action JSON out of the reply, which may wrap it in ``` fences or other text. */
    fun parseAction(reply: String): AiAction {
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        val obj = if (start in 0 until end) runCatching { JSONObject(reply.substring(start, end + 1)) }.getOrNull() else null
        val action = obj?.optString("action").orEmpty()
        check(action.isNotBlank()) { "模型没有给出动作 JSON：${reply.take(120)}" }
        return AiAction(
            action = action,
            x = obj!!.optDouble("x", 0.0),
            y = obj.optDouble("y", 0.0),
            x2 = obj.optDouble("x2", 0.0),
            y2 = obj.optDouble("y2", 0.0),
            text = obj.optString("text"),
            ms = obj.optLong("ms", 0),
            reason = obj.optString("reason"),
            raw = reply,
        )
    }

    private fun contentOf(body: String): String =
        JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")

    /** POSTs body with the Bearer key and returns the status code and the response or error text. */
    private fun post(body: JSONObject): Pair<Int, String> {
        val conn = URL(SettingsStore.chatCompletionsUrl()).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer " + SettingsStore.apiKey)
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
