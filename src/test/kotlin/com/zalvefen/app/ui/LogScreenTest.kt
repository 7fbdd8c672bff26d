/*
 * Tests the log tab against RunLog, a shared log whose `entries.value` is a list kept oldest
 * first. The first test adds two entries and checks that the screen shows the newest first. It
 * then checks that copying gives an oldest-first text and that clearing empties both the list and
 * the count. The second test checks RunLog directly: it keeps at most 400 entries and gives out
 * ids that keep rising after a clear.
 */
package com.zalvefen.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvefen.app.AppTest
import com.zalvefen.app.data.LogLevel
import com.zalvefen.app.data.RunLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogScreenTest : AppTest() {
    /**
     * Returns the node's top edge in root coordinates; a smaller value means the row is drawn
     * higher.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listsNewestFirstCopiesAllAndClears() {
        RunLog.add(LogLevel.INFO, "开始运行")
        RunLog.add(LogLevel.ERROR, "截屏失败")
        // Destructures the two entries in insertion order so that their times can build the
        // expected clipboard text.
        val (first, second) = RunLog.entries.value
        compose.onNodeWithText("日志").performClick()
        compose.onNodeWithText("2 条").assertIsDisplayed()
        assertTrue(top("截屏失败") < top("开始运行"))
        // The level labels follow the same newest-first order, so the ERROR row sits above the
        // INFO row.
        assertTrue(top("错误") < top("信息"))

        compose.onNodeWithText("复制全部").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copied text is oldest first with one "time message" line per entry, joined by \n and
        // without the level; this is the reverse of the screen order.
        assertEquals("${first.time} 开始运行\n${second.time} 截屏失败", clipboard.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("日志已复制到剪贴板").assertIsDisplayed()

        compose.onNodeWithText("清空日志").performClick()
        compose.onNodeWithText("还没有日志").assertIsDisplayed()
        compose.onNodeWithText("0 条").assertIsDisplayed()
    }

    @Test
    fun runLogKeepsTheNewest400AndIdsKeepRisingAfterClear() {
        // Adding 405 entries against the 400 cap drops entries 0 to 4, leaving 5 to 404 in order.
        repeat(405) { RunLog.add(LogLevel.INFO, "第 $it 条") }
        val kept = RunLog.entries.value
        assertEquals(400, kept.size)
        assertEquals("第 5 条", kept.first().message)
        assertEquals("第 404 条", kept.last().message)
        RunLog.clear()
        RunLog.add(LogLevel.INFO, "清空后")
        // Clearing empties the list but leaves the id counter as it was.
        assertTrue(RunLog.entries.value.single().id > kept.last().id)
    }
}
