/*
 * Draws a scrollable form for editing a prompt preset: three text fields, then a cancel and a save
 * button. Each field reads its own MutableState and writes back through a callback built from that
 * state, so the caller owns all draft text and the form keeps none. The save action gets the
 * preset being edited, all three drafts and the editing state. Cancel gets only the editing state.
 * The content function extends ColumnScope, so it must be called inside a Column.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvefen.app.data.PromptPreset

private class PromptEditFormContent(
    private val editName: MutableState<String>,
    private val editHint: MutableState<String>,
    private val editPrompt: MutableState<String>,
    private val current: PromptPreset,
    private val editing: MutableState<PromptPreset?>
) {

    @Composable
    fun ColumnScope.invoke() {
        // The 540dp height cap makes the column scroll once the fields, especially the multi-line
        // prompt, grow taller than that.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 540.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("编辑提示词")
            Spacer(Modifier.height(12.dp))
            // Setters are remembered without keys, so one instance per field survives
            // recompositions instead of a new callback each time.
            MilkyField(
                editName.value,
                remember { PromptNameSetter(editName) },
                "方案名称",
                placeholder = "例如：网页考试答题",
            )
            Spacer(Modifier.height(10.dp))
            MilkyField(
                editHint.value,
                remember { PromptHintSetter(editHint) },
                "一句话说明",
                placeholder = "显示在首页的名称下方",
            )
            Spacer(Modifier.height(10.dp))
            MilkyField(
                editPrompt.value,
                remember { PromptTextSetter(editPrompt) },
                "任务提示词",
                placeholder = "描述目标、判断规则和结束条件",
                singleLine = false,
                minLines = 6,
            )
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 10dp
                // gap.
                GhostButton(
                    "取消",
                    remember { PromptEditingClear(editing) },
                    Modifier.weight(1f),
                )
                // Rebuilt whenever the preset being edited changes
                val save = remember(current) { PromptSaveAction(current, editName, editHint, editPrompt, editing) }
                PrimaryButton(
                    "保存",
                    save,
                    Modifier.weight(1f),
                )
            }
        }
    }
}
