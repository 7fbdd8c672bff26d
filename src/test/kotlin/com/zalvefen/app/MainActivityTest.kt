package com.zalvefen.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsOnHomeAndWalksTheFourTabs() {
        compose.onNodeWithText("奶白点击").assertIsDisplayed()
        compose.onNodeWithText("接口").performClick()
        compose.onNodeWithText("API 设置").assertIsDisplayed()
        compose.onNodeWithText("提示词").performClick()
        compose.onNodeWithText("提示词方案").assertIsDisplayed()
        compose.onNodeWithText("日志").performClick()
        compose.onNodeWithText("运行日志").assertIsDisplayed()
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("奶白点击").assertIsDisplayed()
    }
}
