/*
 * Launches ShareReceiverActivity with explicit share intents, submits the prefilled sheet and
 * waits for the activity to finish, then checks the one task it stored. createAndWaitForFinish
 * captures the activity, clicks the create button and idles the main looper until the activity
 * reports finishing. The text case checks the default duration and no attachment. The image case
 * checks that readable images are copied byte-for-byte into app storage and an unreadable one is
 * dropped.
 */
package com.mirovel.ui.share

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J16: another app shares text or images to ShareReceiverActivity, which creates the thought and finishes. */
@RunWith(AndroidJUnit4::class)
class ShareReceiverTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx get() = TestSupport.context

    /**
     * setClass sends the share straight to the receiver instead of resolving it through an app
     * chooser.
     */
    private fun share(intent: Intent): ActivityScenario<ShareReceiverActivity> =
        ActivityScenario.launch(intent.setClass(ctx, ShareReceiverActivity::class.java))

    private fun createAndWaitForFinish(scenario: ActivityScenario<ShareReceiverActivity>) {
        lateinit var activity: ShareReceiverActivity
        scenario.onActivity { activity = it }
        // No tall-screen qualifier here, so the button is scrolled into view before clicking.
        rule.onNodeWithText("记录念头 ✨").performScrollTo().performClick()
        // The condition reads no Compose nodes, so it runs the main looper itself.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }
    }

    @Test
    fun sharedTextPrefillsTheSheetAndCreatingSavesItAndFinishes() {
        val scenario = share(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周末去海边走走")
        )
        rule.waitForText("周末去海边走走")
        createAndWaitForFinish(scenario)

        val task = TestSupport.allTasks().single()
        assertEquals("周末去海边走走", task.content)
        // 7 days is what the sheet saves when the user picks no duration.
        assertEquals(7, task.durationDays)
        assertNull(task.attachmentPath)
    }

    @Test
    fun sharedImagesAreCopiedIntoAppStorageAndAnUnreadableOneIsSkipped() {
        // Each file's last byte is its name's character, so the byte check below would catch
        // copies saved in swapped order.
        val sources = listOf("a", "b").map { name ->
            File(ctx.cacheDir, "$name.jpg").apply { writeBytes(byteArrayOf(1, 2, name[0].code.toByte())) }
        }
        // The third URI names a file that is never written.
        val uris = ArrayList(sources.map { Uri.fromFile(it) } + Uri.fromFile(File(ctx.cacheDir, "gone.jpg")))
        val scenario = share(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        )
        // The sheet shows a remove control for all three shares, the unreadable one included; it
        // is dropped only when the task is saved.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().size == 3 }
        rule.onNode(hasSetTextAction()).performTextInput("两张照片的念头")
        createAndWaitForFinish(scenario)

        val task = TestSupport.allTasks().single()
        assertEquals("两张照片的念头", task.content)
        // Attachments are stored as one comma-joined string of paths, in share order, which the
        // zip below relies on.
        val copies = task.attachmentPath!!.split(",").map(::File)
        assertEquals(2, copies.size)
        copies.zip(sources).forEach { (copy, source) ->
            assertEquals(File(ctx.filesDir, "images"), copy.parentFile)
            assertArrayEquals(source.readBytes(), copy.readBytes())
        }
    }
}
