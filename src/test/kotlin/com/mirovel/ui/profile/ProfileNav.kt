/*
 * Shared helpers for the profile tests: a Task builder whose id is its content, so seeded contents
 * must be distinct. The ComposeTestRule extensions walk Home to the profile, follow a profile
 * link, and wait for nodes filled in asynchronously. Each navigation helper returns only after
 * text from the destination is shown.
 */
package com.mirovel.ui.profile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mirovel.TestSupport.waitForText
import com.mirovel.data.model.Task

internal const val DAY = 86_400_000L

/** A thought as the app stores it; status, completedAt and deletedAt as the test needs. */
internal fun thought(
    content: String, createdAt: Long, days: Int, status: String = "ACTIVE", completedAt: Long? = null,
    deletedAt: Long? = null, deadlineAt: Long = createdAt + days * DAY, progress: Float? = null
) = Task(content, content, createdAt, days, deadlineAt, status, completedAt, deletedAt, completedColorProgress = progress)

/** Home (after the splash) → the "我的" button → ProfileScreen. */
internal fun ComposeTestRule.openProfile() {
    // Waits up to 10 s for the profile button, since the splash comes before Home.
    waitUntil(10_000) { onAllNodesWithContentDescription("我的").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("我的").performClick()
    waitForText("通知提醒")
}

/** ProfileScreen → one of its links (念头博物馆, 回收站). */
internal fun ComposeTestRule.openLink(title: String, expect: String) {
    // Waits on text from the destination, not the link title, which is already on screen before
    // the click.
    onNodeWithText(title).performClick()
    waitForText(expect)
}

/** Waits for a node the app fills in from its database in the background. */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
