/*
 * Renders the API settings section of a column: a scrollable row of provider presets, three fields
 * bound to SettingsStore properties, save and test buttons, and a panel showing the test result.
 * All screen state comes in as MutableState parameters owned by the caller, and this function only
 * reads and flips them. The test button marks testing as busy, clears the old result, and launches
 * ChatApi.testConnection() on the caller's scope. When the call returns, that coroutine writes
 * testOk and testResult, which brings up the result panel.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Edits write straight into SettingsStore but only flip saved to false. Nothing is persisted until
 * the save button calls SettingsStore.persist().
 */
@Composable
internal fun ColumnScope.ApiScreenColumnContent(
    onGoHome: () -> Unit,
    providers: List<Provider>,
    saved: MutableState<Boolean>,
    testResult: MutableState<String?>,
    showKey: MutableState<Boolean>,
    testing: MutableState<Boolean>,
    scope: CoroutineScope,
    testOk: MutableState<Boolean>,
) {
    // The weighted Spacer takes up the free width, so the home link sits at the right edge of the
    // header row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("快速填充")
        Spacer(Modifier.weight(1f))
        TextLink("返回首页", onGoHome, muted)
    }
    Text(
        "选择服务商只会填入地址与模型名，Key 需要你自己填写。",
        fontSize = 11.sp,
        color = muted,
        lineHeight = 16.sp,
        modifier = Modifier.padding(top = 4.dp),
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is active only when both baseUrl and model equal the provider's values. For
        // example, picking a preset and then editing the model field leaves no chip highlighted.
        // If two providers share both values, both chips light up.
        providers.forEach { p ->
            val active = SettingsStore.baseUrl == p.baseUrl && SettingsStore.model == p.model
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (active) sage else Color(0x66FFFFFF))
                    .border(1.dp, if (active) Color.Transparent else Color(0x2E6B5B45), RoundedCornerShape(50))
                    .clickable {
                        // A preset overwrites only the address and model, leaving apiKey as it
                        // was. Clearing testResult hides any earlier test panel, since that result
                        // no longer matches the new endpoint.
                        SettingsStore.baseUrl = p.baseUrl
                        SettingsStore.model = p.model
                        saved.value = false
                        testResult.value = null
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(
                    p.name,
                    color = if (active) Color.White else softInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    // The field reads SettingsStore.baseUrl on every recomposition, so a preset tap shows up here
    // at once.
    MilkyField(
        value = SettingsStore.baseUrl,
        onValueChange = { SettingsStore.baseUrl = it; saved.value = false },
        label = "Base URL",
        placeholder = "https://api.openai.com/v1",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
    )
    Spacer(Modifier.height(12.dp))
    // showKey switches between masked and plain display of the same stored key. The trailing link
    // flips it.
    MilkyField(
        value = SettingsStore.apiKey,
        onValueChange = { SettingsStore.apiKey = it; saved.value = false },
        label = "API Key",
        placeholder = "sk-...",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
        visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailing = {
            TextLink(
                text = if (showKey.value) "隐藏" else "显示",
                onClick = { showKey.value = !showKey.value },
            )
        },
    )
    Spacer(Modifier.height(12.dp))
    // ImeAction.Done ends the chain of Next actions from the two fields above.
    MilkyField(
        value = SettingsStore.model,
        onValueChange = { SettingsStore.model = it; saved.value = false },
        label = "模型名称",
        placeholder = "gpt-4o-mini",
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    )

    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The label tracks saved, which every edit and preset tap resets to false.
        PrimaryButton(
            text = if (saved.value) "已保存" else "保存配置",
            onClick = {
                SettingsStore.persist()
                saved.value = true
            },
            modifier = Modifier.weight(1f),
        )
        // The button is disabled while testing is true, so a second tap cannot start a parallel
        // test. testResult is cleared before launching, so the panel disappears while the request
        // runs.
        GhostButton(
            text = if (testing.value) "测试中…" else "测试连接",
            onClick = {
                testing.value = true
                testResult.value = null
                scope.launch {
                    // The test reads whatever SettingsStore currently holds, whether or not it has
                    // been persisted.
                    val result = ChatApi.testConnection()
                    // testOk is written before testResult, so by the time the panel appears
                    // because testResult became non-null, the ok flag already matches it.
                    testOk.value = result.ok
                    testResult.value = result.message
                    testing.value = false
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !testing.value,
        )
    }

    // The panel is composed only while testResult is non-null. Its tint and heading depend on
    // testOk, and the message text comes straight from the test result.
    testResult.value?.let { msg ->
        val ok = testOk.value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (ok) sageDeep.copy(alpha = 0.10f) else clay.copy(alpha = 0.10f))
                .padding(12.dp),
        ) {
            Column {
                // The fixed success or failure heading sits above the returned message.
                Text(
                    if (ok) "连接成功" else "连接失败",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (ok) sageDeep else clay,
                )
                Text(
                    msg,
                    fontSize = 11.5.sp,
                    color = softInk,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}
