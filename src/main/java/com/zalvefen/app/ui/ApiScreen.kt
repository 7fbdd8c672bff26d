/*
 * Shows a settings screen where the user edits the chat endpoint's base URL, key and model, saves
 * them, tests the connection, or applies one of four preset providers. The three text fields read
 * from and write to SettingsStore properties on every keystroke. Only the save button and the
 * preset buttons call SettingsStore.persist(). Screen-local flags for saved, testing and the test
 * result only choose button labels and the result line. The connection test runs
 * ChatApi.testConnection in a coroutine tied to this composition, and its outcome is shown in
 * green or red under the buttons.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.SettingsStore
import kotlinx.coroutines.launch

@Composable
fun ApiScreen(onGoHome: () -> Unit) {
    // The scope belongs to this composition, so a running connection test is cancelled if the
    // screen leaves composition before the result arrives.
    val scope = rememberCoroutineScope()
    // Only switches the key field between masked and plain display; it is never stored and resets
    // to masked whenever the screen is recreated.
    var showKey by remember { mutableStateOf(false) }
    // Set true just before the test coroutine starts and false when it returns; while true, both
    // action buttons show the in-progress label.
    var testing by remember { mutableStateOf(false) }
    // Null hides the result line; it is cleared on save, on applying a preset and at the start of
    // each test.
    var testResult by remember { mutableStateOf<String?>(null) }
    // Only read together with testResult, to choose the colour of the result line.
    var testOk by remember { mutableStateOf(false) }
    // Only the save button sets this true; any edit, finished test or applied preset sets it back
    // to false, which returns the save button to its unsaved label.
    var saved by remember { mutableStateOf(false) }

    // The list is built once per composition; each preset supplies a base URL and model but no
    // key.
    val providers = remember {
        listOf(
            Provider("OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
            Provider("智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4v-flash"),
            Provider("通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-vl-max"),
            Provider("月之暗面", "https://api.moonshot.cn/v1", "moonshot-v1-8k-vision-preview"),
        )
    }

    // Four items in order: the header row, the configuration card, the preset card and the static
    // tips card, spaced 14dp apart.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 18.dp, end = 18.dp, top = 8.dp, bottom = 22.dp
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button only invokes the caller's callback; this screen does no
                // navigation of its own.
                IconButton(onClick = onGoHome) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = "返回")
                }
                Spacer(Modifier.width(8.dp))
                Text("API 设置", fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
        }

        item {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("多模态识别配置", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Base URL
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Base URL", fontSize = 12.sp, color = Color.White.copy(alpha = 0.82f))
                        // Each keystroke goes straight to the store's property, and
                        // clearing saved puts the save button back to its unsaved label until it
                        // is pressed again. The other two fields follow the same rule.
                        OutlinedTextField(
                            value = SettingsStore.baseUrl,
                            onValueChange = {
                                SettingsStore.baseUrl = it
                                saved = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        Text("支持任何 OpenAI Chat Completions 兼容 vision 的 Base URL。",
                            fontSize = 10.sp, color = Color.White.copy(alpha = 0.38f))
                    }
                    // API Key
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("API Key", fontSize = 12.sp, color = Color.White.copy(alpha = 0.82f))
                        // The key is masked by PasswordVisualTransformation unless showKey is
                        // true; masking affects only the display, and the stored value is the raw
                        // text.
                        OutlinedTextField(
                            value = SettingsStore.apiKey,
                            onValueChange = {
                                SettingsStore.apiKey = it
                                saved = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(onClick = { showKey = !showKey }) {
                                    // The icon shows the action the button will take: the
                                    // crossed-out eye while the key is visible, the open eye while
                                    // it is masked.
                                    Icon(if (showKey) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null)
                                }
                            },
                            shape = RoundedCornerShape(16.dp)
                        )
                        Text("API Key 仅保存在本地用户数据目录，安装包中不内置任何密钥。",
                            fontSize = 10.sp, color = Color.White.copy(alpha = 0.38f))
                    }
                    // Model
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("模型", fontSize = 12.sp, color = Color.White.copy(alpha = 0.82f))
                        OutlinedTextField(
                            value = SettingsStore.model,
                            onValueChange = {
                                SettingsStore.model = it
                                saved = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                    }
                    // Actions
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Label priority is testing, then saved. During a test the save button
                        // therefore also reads as in progress. After an edit it reads as unsaved,
                        // and after a press it shows the saved mark. Pressing it persists, then
                        // clears any earlier test result.
                        GhostButton(if (testing) "测试中..." else if (saved) "API 已保存 ✓" else "保存 API",
                            onClick = { SettingsStore.persist(); saved = true; testResult = null })
                        Spacer(Modifier.width(8.dp))
                        // Pressing the button hides the previous result before the coroutine
                        // starts, so an old outcome is never shown next to a new test in progress.
                        GhostButton(if (testing) "测试中..." else "测试连接",
                            onClick = {
                                testing = true; testResult = null
                                scope.launch {
                                    // The test returns a pair of success flag and detail text,
                                    // which is unpacked here.
                                    val (ok, detail) = ChatApi.testConnection()
                                    // All four flags are updated together once the call returns.
                                    // Clearing saved means the save button goes back to its
                                    // unsaved label after every test, even if nothing was edited.
                                    testing = false; testOk = ok; testResult = detail; saved = false
                                }
                            })
                    }
                    // Shown only when a result exists. The colour comes from testOk: green for
                    // success and red for failure, and the detail text is in monospace.
                    testResult?.let { tr ->
                        Text(tr, fontSize = 11.sp,
                            color = if (testOk) Color(0xFF2E6B66) else Color(0xFFB91C1C),
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        item {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                    Text("快速选择服务商", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // One row per preset, with the name and URL–model pair on the left and the
                    // apply button on the right.
                    providers.forEach { p ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(p.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text("${p.baseUrl}  ·  ${p.model}", fontSize = 10.sp, color = Color.White,
                                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                            }
                            // Applying a preset overwrites base URL and model and persists them at
                            // once. The key is left unchanged. saved becomes false, so the save
                            // button shows its unsaved label even though the values were just
                            // persisted.
                            GhostButton("使用", onClick = {
                                SettingsStore.baseUrl = p.baseUrl; SettingsStore.model = p.model
                                SettingsStore.persist(); saved = false; testResult = null
                            })
                        }
                    }
                }
            }
        }

        item {
            // Static advice text only; nothing in this card reads or changes state.
            GlassCard(Modifier.fillMaxWidth(), fillPrimary = false) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("建议", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("• 不要将 API Key 写入安装包。\n• 有条件时为每台电脑建立单独密钥并定期轮换。\n• 低频测试建议使用便宜的 vision 模型。\n• 免费层每分钟/每日使用额度可能限制测试频次。",
                        fontSize = 10.sp, color = Color.White.copy(alpha = 0.55f))
                }
            }
        }
    }
}

/**
 * A preset pairs a display name with a base URL and a default model; as a data class, two presets
 * with equal fields compare equal.
 */
internal data class Provider(val name: String, val baseUrl: String, val model: String)
