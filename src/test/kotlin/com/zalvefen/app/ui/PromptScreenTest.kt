/*
 * Tests preset management on the prompt tab and how SettingsStore persists it in shared
 * preferences under the keys presets, active_preset and extra_instruction. The UI tests act
 * through the screen, then check both the in-memory SettingsStore and the stored values read
 * through prefs() from AppTest. The last test calls SettingsStore directly to check its rules. A
 * built-in preset cannot be deleted, and deleting the active custom preset falls back to
 * "general". Unparsable stored presets, or an active id that no preset has, fall back to the
 * defaults when the store is initialised again.
 */
package com.zalvefen.app.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalvefen.app.AppTest
import com.zalvefen.app.FreshApp
import com.zalvefen.app.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PromptScreenTest : AppTest() {
    /**
     * Opens the new-preset form, types into the editable node carrying "方案名称" and saves, which
     * appends a custom preset.
     */
    private fun newPreset(name: String) {
        compose.onNodeWithText("新建方案").performClick()
        compose.onNode(hasSetTextAction() and hasText("方案名称")).performTextInput(name)
        compose.onNodeWithText("保存").performClick()
    }

    @Test
    fun usingAPresetPersistsItAndHomeShowsIt() {
        // The label occurs on more than one node, so the first match is clicked.
        compose.onAllNodesWithText("提示词")[0].performClick()
        compose.onAllNodesWithText("使用")[0].performClick()
        // The first "使用" belongs to the preset with id "choice"; selecting it updates memory and
        // active_preset together.
        assertEquals("choice", SettingsStore.activePresetId)
        assertEquals("choice", prefs().getString("active_preset", null))
        // Exactly one preset is marked as in use after the switch.
        assertEquals(1, compose.onAllNodesWithText("使用中").fetchSemanticsNodes().size)
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("单选 / 多选").assertIsDisplayed()
    }

    @Test
    fun editsAndCreatesPresetsAndDeletesOnlyCustomOnes() {
        compose.onAllNodesWithText("提示词")[0].performClick()
        compose.onAllNodesWithText("编辑")[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("网页答题通用")).performTextReplacement("网页答题")
        compose.onNodeWithText("保存").performClick()
        assertEquals("网页答题", SettingsStore.presets[0].name)
        // Matching the name followed by a closing quote proves that the whole stored name is
        // "网页答题"; the old "网页答题通用" contains "网页答题" but not "网页答题\"".
        assertTrue(prefs().getString("presets", "")!!.contains("网页答题\""))

        newPreset("方案甲")
        newPreset("方案乙")
        compose.onNodeWithText("方案甲").assertIsDisplayed()
        compose.onNodeWithText("方案乙").assertIsDisplayed()
        // Eight presets are six built-ins plus the two just added.
        assertEquals(8, SettingsStore.presets.size)
        // Only the two custom presets have a delete link.
        assertEquals(2, compose.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        // Index 0 removes 方案甲, so the delete links follow list order, with new presets after older
        // ones.
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onNodeWithText("方案甲").assertDoesNotExist()
        compose.onNodeWithText("方案乙").assertIsDisplayed()
    }

    @Test
    fun extraInstructionIsStoredAndResetAllRestoresTheDefaults() {
        compose.onAllNodesWithText("提示词")[0].performClick()
        newPreset("方案甲")
        // Once the form is closed, the extra-instruction field is the only editable node, which
        // onNode requires; typing stores the text at once, with no save step.
        compose.onNode(hasSetTextAction()).performTextInput("只答单选题")
        assertEquals("只答单选题", SettingsStore.extraInstruction)
        assertEquals("只答单选题", prefs().getString("extra_instruction", null))

        // Reset takes effect only after "确定" confirms it.
        compose.onNodeWithText("重置全部").performClick()
        compose.onNodeWithText("确定").performClick()
        assertEquals(SettingsStore.defaultPresets(), SettingsStore.presets.toList())
        assertEquals("", SettingsStore.extraInstruction)
        assertEquals("", prefs().getString("extra_instruction", null))
        compose.onNodeWithText("方案甲").assertDoesNotExist()
        compose.onNodeWithText("只答单选题").assertDoesNotExist()
    }

    @Test
    fun settingsStorePresetRules() {
        // Deleting the built-in "general" is ignored, and it stays first.
        SettingsStore.deletePreset("general")
        assertEquals("general", SettingsStore.presets[0].id)

        // A copy under the new id "mine", marked not built-in, is added as a custom preset.
        SettingsStore.upsertPreset(SettingsStore.presets[0].copy(id = "mine", builtin = false))
        SettingsStore.selectPreset("mine")
        // Deleting the active preset moves the selection back to "general".
        SettingsStore.deletePreset("mine")
        assertEquals("general", SettingsStore.activePresetId)

        val context = RuntimeEnvironment.getApplication()
        val broken = context.getSharedPreferences("milky_click_settings", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the broken values are on disk before SettingsStore
        // reloads.
        broken.edit().putString("presets", "[{not json").putString("active_preset", "gone").commit()
        FreshApp().apply { before() }
        SettingsStore.init(context)
        // The unparsable presets JSON yields the defaults, and the unknown active id "gone" falls
        // back to "general".
        assertEquals(SettingsStore.defaultPresets(), SettingsStore.presets.toList())
        assertEquals("general", SettingsStore.activePresetId)
    }
}
