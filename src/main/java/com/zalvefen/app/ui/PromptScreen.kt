/*
 * Renders the prompt-preset screen: a header, an extra-instruction field, a reset link, one card
 * per preset from SettingsStore, a button that starts a new preset, and an editor dialog and reset
 * confirmation drawn over the list. PresetCard draws each preset and only raises callbacks, so it
 * holds no state of its own. Editing works on local copies of name, hint and prompt taken by
 * openEditor; the store changes only when save calls upsertPreset, and dismissing drops the
 * copies. The extra instruction is different: it is written to the store and persisted on every
 * keystroke.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zalvefen.app.data.PromptPreset
import com.zalvefen.app.data.SettingsStore

@Composable
fun PromptScreen(onGoHome: () -> Unit) {
    val presets = SettingsStore.presets
    val activeId = SettingsStore.activePresetId
    // Non-null while the editor dialog is open; it keeps the preset as it was when opened, which
    // supplies id, builtin and order at save time, while eName, eHint and ePrompt carry the user's
    // edits.
    var editing by remember { mutableStateOf<PromptPreset?>(null) }
    var eName by remember { mutableStateOf("") }
    var eHint by remember { mutableStateOf("") }
    var ePrompt by remember { mutableStateOf("") }
    // Seeded from the store only on first composition and kept by remember afterwards, so any
    // store change to this value must also be mirrored here, as the reset confirm button does.
    var extra by remember { mutableStateOf(SettingsStore.extraInstruction) }
    var confirmReset by remember { mutableStateOf(false) }

    // Copies the preset's text into the edit buffers, so typing in the dialog leaves the preset
    // untouched until save builds a new one.
    fun openEditor(p: PromptPreset) {
        editing = p
        eName = p.name
        eHint = p.hint
        ePrompt = p.prompt
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { PromptHeader(onGoHome) }
        item {
            GlassCard(padding = 18.dp) {
                Text("附加指令", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ink)
                Spacer(Modifier.height(4.dp))
                Text("可选，拼接在当前方案内容之后，用于补充你的个人偏好（如“默认控制 bullet 数量”）。", fontSize = 11.5.sp, color = muted, lineHeight = 17.sp)
                Spacer(Modifier.height(10.dp))
                // Each change writes through to the store and persists at once, so this field has
                // no save step and persist runs once per keystroke.
                MilkyField(value = extra, onValueChange = { extra = it; SettingsStore.extraInstruction = it; SettingsStore.persist() }, placeholder = "例如：默认魔法棒迁移方式为 LaTeX。", singleLine = false)
            }
        }
        item {
            Row(Modifier.fillMaxWidth()) {
                TextLink("重置全部", { confirmReset = true }, color = clay)
            }
        }
        // Keying by id keeps each item's state with its preset when the list reorders or shrinks;
        // ids must be unique, because LazyColumn rejects duplicate keys.
        items(items = presets, key = { it.id }) { p ->
            val isActive = p.id == activeId
            // PresetCard hides the use action on the active card and the delete action on built-in
            // ones, so these callbacks fire only where offered.
            PresetCard(
                preset = p,
                active = isActive,
                onUse = PresetSelectAction(p),
                onEdit = { openEditor(p) },
                onDelete = { SettingsStore.deletePreset(p.id) },
            )
        }
        item {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.dp, muted.copy(alpha = 0.35f), RoundedCornerShape(22.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The draft's order is the current preset count, so with three presets it gets
                // order 3, one past the last index; builtin is false, so its card will offer
                // delete once saved.
                Surface(
                    onClick = {
                        // An empty id marks a preset that has not been saved yet
                        openEditor(
                            PromptPreset(
                                id = "", builtin = false,
                                name = "", hint = "", prompt = "", order = SettingsStore.presets.size,
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0x33FFFFFF),
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // Translucent white fill (alpha 0x33) sits inside a border of the same
                        // 22dp shape, so the clip and the ripple follow the rounded outline.
                        AddCircleGlyph(color = softInk, sizeDp = 18)
                        Spacer(Modifier.width(8.dp))
                        Text("新建方案", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = softInk)
                    }
                }
            }
        }
        // An empty item still gets the 14dp spacedBy gap before it, adding room above the 22dp
        // bottom padding.
        item {}
    }

    // Editor dialog
    editing?.let { preset ->
        Dialog(onDismissRequest = { editing = null }) {
            Box(Modifier.fillMaxWidth().padding(vertical = 18.dp)) {
                GlassCard(padding = 20.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Uses the same empty-id marker that save checks, so the title says new
                        // exactly when save will assign a fresh id.
                        Text(if (preset.id.isEmpty()) "新建预设" else "编辑预设", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = ink)
                        Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                            MilkyField(eName, { eName = it }, "名称", "方案名称")
                            MilkyField(eHint, { eHint = it }, "介绍", "一句话说明")
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("方案内容（自由描述任务要求，AI 将据此生成脚本）", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = mochaInk)
                                MilkyField(value = ePrompt, onValueChange = { ePrompt = it }, placeholder = "方案内容", singleLine = false)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Cancel and dismiss both only clear editing; the typed buffers are
                            // left stale but are overwritten by the next openEditor call.
                            TextLink("取消", { editing = null })
                            Spacer(Modifier.weight(1f))
                            PrimaryButton("保存", onClick = {
                                // Keeps id, builtin and order from the preset being edited and
                                // replaces only name, hint and prompt; an unsaved preset's empty
                                // id is replaced by a new one, so each new preset is kept.
                                SettingsStore.upsertPreset(
                                    PromptPreset(
                                        id = preset.id.ifEmpty { SettingsStore.newPresetId() }, builtin = preset.builtin,
                                        name = eName, hint = eHint, prompt = ePrompt, order = preset.order,
                                    )
                                )
                                editing = null
                            })
                        }
                    }
                }
            }
        }
    }

    // Confirm resets the store and clears extra locally, because extra was remembered from the
    // store and would otherwise keep showing the old text.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = { TextButton(onClick = { SettingsStore.resetAll(); extra = ""; confirmReset = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("取消") } },
            title = { Text("重置为默认方案？") },
            text = { Text("会恢复三套内置方案并清空自定义方案。") },
            containerColor = milk,
        )
    }
}

@Composable
private fun PromptHeader(onGoHome: () -> Unit) {
    // The trailing slot holds the link back to the home screen, passed straight from
    // PromptScreen's callback.
    ScreenHeader("PROMPTS", "提示词方案", "选择 AI 执行任务时遵循的方案，也可以编辑或新建自己的方案") {
        TextLink("返回首页", onGoHome, muted)
    }
}

/**
 * Stateless card: everything shown comes from preset and active, and every action is a callback
 * owned by the caller.
 */
@Composable
internal fun PresetCard(preset: PromptPreset, active: Boolean, onUse: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    GlassCard(padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(preset.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink)
                    // A Spacer with only start padding still takes that 8dp as width, separating
                    // the built-in pill from the name.
                    if (preset.builtin) { Spacer(Modifier.padding(start = 8.dp)); Pill(text = "内置", color = muted) }
                }
                Text(preset.hint, fontSize = 11.5.sp, color = muted, modifier = Modifier.padding(top = 3.dp))
            }
            // The left column takes weight 1f, so this pill sits at the far right of the row.
            if (active) Pill(text = "使用中", color = sage, filled = true)
        }
        // isNotBlank treats whitespace-only text as empty, so a prompt of "  " shows the
        // placeholder hint instead of a blank box.
        if (preset.prompt.isNotBlank()) {
            Box(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(14.dp)).background(Color(0x4DFFFFFF)).padding(11.dp)) {
                // Limited to four lines with an ellipsis, so long prompts keep the card compact;
                // the full text is seen only in the editor.
                Text(preset.prompt, fontSize = 11.5.sp, color = softInk.copy(alpha = 0.82f), lineHeight = 17.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Text("还没有内容，点“编辑”写入任务要求。", fontSize = 11.5.sp, color = muted, modifier = Modifier.padding(top = 10.dp))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Use is offered only for inactive presets and delete only for non-built-in ones; edit
            // is always available.
            if (!active) TextLink("使用", onUse)
            TextLink("编辑", onEdit, color = softInk)
            if (!preset.builtin) TextLink("删除", onDelete, color = clay)
            // The weighted Spacer pushes the active label to the right end of the action row.
            Spacer(Modifier.weight(1f))
            if (active) Text("当前方案", fontSize = 11.5.sp, color = muted)
        }
    }
}
