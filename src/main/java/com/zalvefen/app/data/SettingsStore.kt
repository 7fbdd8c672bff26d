/*
 * Keeps the app's settings as Compose observable state in one process-wide object. init loads them
 * once from SharedPreferences, and persist writes every field back in a single edit. Preset edits,
 * selection and resets change the in-memory list first and then call persist, which stores the
 * whole list as one JSON string. Until init has run, fields show their defaults and persist does
 * nothing.
 */
package com.zalvefen.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object SettingsStore {
    private const val PREFS_NAME = "milky_click_settings"

    const val DEFAULT_BASE_URL = "https://api.openai.com/v1"

    const val DEFAULT_MODEL = "gpt-4o-mini"

    /**
     * Set only by init; whether it is initialized is what makes init run once and persist return
     * early before init.
     */
    private lateinit var sp: SharedPreferences

    /**
     * Each var is Compose state, so composables reading it recompose on change; assigning a value
     * does not save it, only persist does.
     */
    var baseUrl by mutableStateOf(DEFAULT_BASE_URL)

    var apiKey by mutableStateOf("")

    var model by mutableStateOf(DEFAULT_MODEL)

    var intervalMs by mutableStateOf(1500L)

    var maxSteps by mutableStateOf(80)

    var activePresetId by mutableStateOf("general")

    var overlayEnabled by mutableStateOf(true)

    var keepAwake by mutableStateOf(true)

    var extraInstruction by mutableStateOf("")

    /**
     * Observable list that the preset methods below mutate in place; it is empty until init fills
     * it.
     */
    val presets = mutableStateListOf<PromptPreset>()

    fun init(context: Context) {
        // A second call returns here, so values changed in memory since the first call are not
        // overwritten by stored ones.
        if (::sp.isInitialized) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp = prefs
        baseUrl = prefs.getString("base_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        apiKey = prefs.getString("api_key", "") ?: ""
        model = prefs.getString("model", DEFAULT_MODEL) ?: DEFAULT_MODEL
        intervalMs = prefs.getLong("interval_ms", 1500L)
        maxSteps = prefs.getInt("max_steps", 80)
        activePresetId = prefs.getString("active_preset", "general") ?: "general"
        overlayEnabled = prefs.getBoolean("overlay", true)
        keepAwake = prefs.getBoolean("keep_awake", true)
        extraInstruction = prefs.getString("extra_instruction", "") ?: ""
        presets.clear()
        // loadPresets never returns an empty list, so presets.first() on the next line always has
        // an element.
        presets.addAll(loadPresets())
        // Fall back to the first preset if the stored selection no longer exists
        if (presets.none { it.id == activePresetId }) activePresetId = presets.first().id
    }

    fun persist() {
        // Before init, changes stay in memory only.
        if (!::sp.isInitialized) return
        // All keys, including the full preset JSON, go into one edit; apply commits it to memory
        // at once and writes to disk asynchronously.
        sp.edit()
            .putString("base_url", baseUrl)
            .putString("api_key", apiKey)
            .putString("model", model)
            .putLong("interval_ms", intervalMs)
            .putInt("max_steps", maxSteps)
            .putString("active_preset", activePresetId)
            .putBoolean("overlay", overlayEnabled)
            .putBoolean("keep_awake", keepAwake)
            .putString("extra_instruction", extraInstruction)
            .putString("presets", serializePresets())
            .apply()
    }

    fun isConfigured(): Boolean = baseUrl.isNotBlank() && apiKey.isNotBlank() && model.isNotBlank()

    fun chatCompletionsUrl(): String {
        val base = baseUrl.trim().removeSuffix("/")
        return if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
    }

    /**
     * An unknown active id falls back to the first preset; on an empty list, as before init,
     * first() throws NoSuchElementException.
     */
    fun currentPreset(): PromptPreset = presets.firstOrNull { it.id == activePresetId } ?: presets.first()

    fun selectPreset(id: String) {
        // The id is not checked against the list; currentPreset handles an unknown id by falling
        // back.
        activePresetId = id
        persist()
    }

    fun upsertPreset(preset: PromptPreset) {
        val index = presets.indexOfFirst { it.id == preset.id }
        // A matching id is replaced at its current position; a new id is appended at the end.
        if (index >= 0) presets[index] = preset else presets.add(preset)
        persist()
    }

    fun deletePreset(id: String) {
        val target = presets.firstOrNull { it.id == id } ?: return
        // Built-in presets cannot be deleted, and an unknown id returns without persisting.
        if (target.builtin) return
        presets.removeAll { it.id == id }
        if (activePresetId == id) activePresetId = presets.first().id
        persist()
    }

    /**
     * "custom_" plus the first 8 hex characters of a random UUID, e.g. "custom_1a2b3c4d".
     */
    fun newPresetId(): String = "custom_" + UUID.randomUUID().toString().take(8)

    fun resetBuiltInPresets() {
        // User presets are kept after the six fresh defaults, while stored edits to built-ins are
        // discarded.
        val customPresets = presets.filterNot { it.builtin }
        presets.clear()
        presets.addAll(defaultPresets() + customPresets)
        activePresetId = "general"
        persist()
    }

    /**
     * Back to the defaults: the built-in presets only, no extra instruction and "general" active.
     */
    fun resetAll() {
        presets.clear()
        presets.addAll(defaultPresets())
        extraInstruction = ""
        activePresetId = "general"
        persist()
    }

    private fun loadPresets(): List<PromptPreset> {
        // When nothing has been stored yet, the defaults are used.
        val raw = sp.getString("presets", null) ?: return defaultPresets()
        // Malformed JSON or a non-object element sends the whole load to the defaults, and so does
        // an empty array; missing string fields become "", and a missing builtin becomes false.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    add(
                        PromptPreset(
                            id = obj.optString("id"),
                            name = obj.optString("name"),
                            hint = obj.optString("hint"),
                            prompt = obj.optString("prompt"),
                            builtin = obj.optBoolean("builtin", false)
                        )
                    )
                }
            }.ifEmpty { defaultPresets() }
        }.getOrElse { defaultPresets() }
    }

    /**
     * Writes the same five fields per preset, in list order, that loadPresets reads back.
     */
    private fun serializePresets(): String {
        val array = JSONArray()
        presets.forEach { preset ->
            array.put(
                JSONObject()
                    .put("id", preset.id)
                    .put("name", preset.name)
                    .put("hint", preset.hint)
                    .put("prompt", preset.prompt)
                    .put("builtin", preset.builtin)
            )
        }
        return array.toString()
    }

    /**
     * Builds a new list on each call: six presets, all flagged builtin; "custom" has an empty
     * prompt.
     */
    fun defaultPresets(): List<PromptPreset> = listOf(
        PromptPreset(
            id = "general",
            name = "网页答题通用",
            hint = "识别题目、选择答案并推进到下一题",
            prompt = "你在帮我完成网页上的题目。先观察页面：如果出现答题区域，阅读题干与选项，判断正确答案并点击对应选项；多选题需要逐个点击所有正确选项，再点击提交或下一题。遇到填空题或简答题时，先点击输入框，再用 input_text 写入简洁准确的答案。遇到弹窗、广告或“我知道了”按钮，优先关闭。不要点击支付、购买、删除、退出登录等无关按钮。",
            builtin = true
        ),
        PromptPreset(
            id = "choice",
            name = "单选 / 多选",
            hint = "只处理选择题，减少误触",
            prompt = "只处理选择题。阅读题干，选出正确答案。单选题直接点击对应选项；多选题依次点击所有正确选项，然后点击提交或下一题。如果页面已经显示你选中的答案且判断一致，不要重复点击，直接进入下一题。优先点击文字区域，避免点到图片或广告。",
            builtin = true
        ),
        PromptPreset(
            id = "blank",
            name = "填空 / 简答",
            hint = "点击输入框并写入答案",
            prompt = "处理填空、判断、简答题。找到输入框或答题区域，先点击激活，再用 input_text 输入答案，答案保持简短准确，符合题目要求的格式和单位。填写完成后点击提交、保存或下一题。如果一次输入没有生效，重新点击输入框再次输入。",
            builtin = true
        ),
        PromptPreset(
            id = "video",
            name = "视频 / 课程",
            hint = "播放、继续、下一节",
            prompt = "当前页面是视频或课程学习页面。如果视频处于暂停状态，点击播放按钮；如果出现“继续学习”“下一节”“下一章”按钮就点击；关闭遮挡的弹窗和广告。不要拖动进度条，不要修改倍速以外的设置，不要点击任何购买入口。",
            builtin = true
        ),
        PromptPreset(
            id = "advance",
            name = "只点继续 / 下一页",
            hint = "识别推进按钮，忽略题目内容",
            prompt = "只寻找并点击页面中的推进按钮，例如“继续”“下一页”“下一题”“我知道了”“开始答题”“进入学习”“提交”。忽略广告、推荐和无关内容。如果当前页面没有可推进按钮，向上滑动查看下方内容。",
            builtin = true
        ),
        PromptPreset(
            id = "custom",
            name = "自定义",
            hint = "写你自己的任务描述",
            prompt = "",
            builtin = true
        )
    )
}
