/*
 * Drives the real activity under Robolectric through the trash screen, checking both what is drawn
 * and the stored task statuses. It seeds one active thought and four deleted ones, then checks the
 * vertical order of month headers and rows. Next it restores one thought, removes one for good and
 * empties the rest, then walks back through the profile to Home. Each step waits until the store
 * or UI settles before the next click, so the order of actions matters.
 */
package com.mirovel.ui.profile

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import com.mirovel.ui.MainActivity
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J12: the trash, reached from Home through the profile; restore, let go for good, empty. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class TrashScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every trash row shows the same action labels, so a label is matched only when one of its
     * siblings shows the given thought text, which picks the button on that one row.
     */
    private fun button(label: String, thought: String) = rule.onNode(hasText(label) and hasAnySibling(hasText(thought)))

    @Test
    fun restoreLetGoForGoodAndEmptyTrash() {
        TestSupport.skipOnboarding()
        val now = System.currentTimeMillis()
        // Noon on the tenth in the system zone stays inside June in any zone offset, so the row
        // always lands under the "2025年6月" header.
        val june = LocalDateTime.of(2025, 6, 10, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        TestSupport.seed(
            thought("散步", now, 7),
            thought("学吉他", now - DAY, 30, "DELETED", deletedAt = now - 60_000),
            thought("去海边", now - DAY, 15, "DELETED", deletedAt = now - 120_000),
            thought("写日记", now - DAY, 7, "DELETED", deletedAt = now - 180_000),
            // Let go without a time (as a synced row may be): filed under the month it was created.
            thought("旧念头", june, 7, "DELETED")
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openProfile()
            rule.openLink("回收站", "清空回收站")
            rule.waitForText("旧念头")
            // Expected order: this month's header, then the three recent rows newest-deleted first
            // (60 s, 120 s, 180 s ago), then the June header and its row.
            val order = listOf(SimpleDateFormat("yyyy年M月", Locale.CHINESE).format(now), "学吉他", "去海边", "写日记", "2025年6月", "旧念头")
                .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            // Comparing the tops with their sorted copy asserts strictly that order; the
            // 1400dp-tall qualifier keeps every row laid out so all bounds are real.
            assertEquals(order.sorted(), order)

            button("恢复念头", "学吉他").performClick()
            button("彻底放下", "去海边").performClick()
            // The seeded text doubles as the id, since these pairs are compared with it.id; "去海边"
            // is absent because letting go for good deletes the row rather than changing its
            // status.
            val left = setOf("散步" to "ACTIVE", "学吉他" to "ACTIVE", "写日记" to "DELETED", "旧念头" to "DELETED")
            // waitForIdle inside the condition flushes pending UI and coroutine work before each
            // read of the store.
            rule.waitUntil(5_000) { rule.waitForIdle(); TestSupport.allTasks().map { it.id to it.status }.toSet() == left }
            // Waits for both rows to leave the screen too, so later lookups never match stale
            // nodes.
            rule.waitUntil(5_000) { listOf("学吉他", "去海边").all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }

            rule.onNodeWithText("清空回收站").performClick()
            // Confirms the dialog that the first click opened.
            rule.onNodeWithText("清空").performClick()
            rule.waitForText("回收站是空的", substring = true)
            // Emptying removes only DELETED rows, so just the two active thoughts survive.
            assertEquals(setOf("散步", "学吉他"), TestSupport.allTasks().map { it.id }.toSet())

            // Back on the profile the counts are read again; Home lists the restored thought.
            rule.onNodeWithContentDescription("返回").performClick()
            // Two thoughts are now active and none remain let go.
            rule.waitFor(hasText("2") and hasAnySibling(hasText("进行中")))
            rule.waitFor(hasText("0") and hasAnySibling(hasText("已放下")))
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("学吉他")
            rule.onNodeWithText("散步").assertExists()
        }
    }
}
