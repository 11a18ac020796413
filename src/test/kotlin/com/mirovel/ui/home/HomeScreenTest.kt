/*
 * Exercises Home inside MainActivity against seeded rows. It covers ordering, full-width urgent
 * cards and the duration chips, plus swipes that complete or trash a thought, with onboarding rows
 * removed instead. It also covers a long press restarting a thought's window, voice capture while
 * the FAB is held, clipboard prompts, and the unlocked time controls posting a due-soon reminder.
 * Each test calls launch, which skips onboarding, seeds and starts the activity, keeping the
 * scenario for resume and tearDown. tearDown closes the scenario and relocks TimeTravelState,
 * which is shared across tests and unlocked by one of them.
 */
package com.mirovel.ui.home

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport.allTasks
import com.mirovel.TestSupport.context
import com.mirovel.TestSupport.seed
import com.mirovel.TestSupport.skipOnboarding
import com.mirovel.TestSupport.waitForText
import com.mirovel.data.model.Task
import com.mirovel.ui.MainActivity
import com.mirovel.ui.components.TimeTravelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

private const val HOUR = 3_600_000L
private const val DAY = 24 * HOUR
private const val EMPTY_HOME = "还没有念头，点击右下角的加号记录一个吧"

/** The real Home screen in MainActivity: J2, J4, J5, J6, J7, J8 and J17. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set by launch; tests that fail before launching leave it unset, which tearDown checks before
     * closing.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        TimeTravelState.lock()
    }

    private fun task(id: String, content: String, days: Int, ageMs: Long = 0): Task {
        val created = System.currentTimeMillis() - ageMs
        // The window is measured from a createdAt pushed ageMs into the past: days 7 with ageMs 3
        // days gives a deadline 4 days from now.
        return Task(id, content, created, days, created + days * DAY)
    }

    private fun launch(vararg tasks: Task) {
        skipOnboarding()
        seed(*tasks)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun resume() {
        // Stepping down to STARTED and back to RESUMED re-runs the activity's resume path, which
        // the clipboard tests use to make Home look at the clipboard again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun swipe(text: String, right: Boolean) {
        // Swipe distance is the full grid width, so the drag goes well beyond a card's own width;
        // left swipes start at the card's right edge.
        val distance = rule.onNodeWithTag("task_grid").fetchSemanticsNode().size.width.toFloat()
        rule.onNodeWithText(text).performTouchInput {
            if (right) swipeRight(startX = 0f, endX = distance) else swipeLeft(startX = width.toFloat(), endX = width - distance)
        }
    }

    /** Sets the clipboard as another app would; a real clipboard stamps clips with wall-clock time. */
    private fun copy(text: String, ageMs: Long = 0) {
        val clip = ClipData.newPlainText("text", text)
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        // Backdating by ageMs presents a clip copied earlier; the freshness test uses 31 minutes
        // to make one stale.
        clip.description.setTimestamp(System.currentTimeMillis() - ageMs)
    }

    @Test
    fun listShowsUrgentCardFirstAndFullWidthAndChipsNarrowIt() {
        val urgent = "今晚十二点前必须把报名表交上去，不然就来不及了，千万别忘记"
        // The urgent thought is 29.5 days into a 30-day window, so 12 hours remain; the expired
        // one is 10 days into a 7-day window.
        launch(
            task("expired", "过期的念头", 7, ageMs = 10 * DAY),
            task("urgent", urgent, 30, ageMs = 30 * DAY - 12 * HOUR),
            task("plain", "十五天的念头", 15),
            task("custom", "六十天的念头", 60)
        )
        rule.waitForText(urgent)
        // Bounds come from each text's parent node, so the comparison is between whole cards, not
        // just their labels.
        val urgentBounds = rule.onNodeWithText(urgent).onParent().fetchSemanticsNode().boundsInRoot
        val expiredBounds = rule.onNodeWithText("过期的念头").onParent().fetchSemanticsNode().boundsInRoot
        val gridWidth = rule.onNodeWithTag("task_grid").fetchSemanticsNode().size.width
        assertTrue("urgent card first", urgentBounds.bottom < expiredBounds.top)
        assertTrue("urgent card spans both columns", urgentBounds.width > gridWidth / 2f)

        // The 7天 chip keeps only 7-day thoughts, so the expired one stays while the 15-day and
        // urgent 30-day cards disappear.
        rule.onNodeWithText("7天").performClick()
        rule.waitUntil { gone("十五天的念头") }
        rule.onNodeWithText("过期的念头").assertExists()
        assertTrue(gone(urgent))

        // The custom chip keeps only the 60-day thought, so a duration outside the presets counts
        // as custom.
        rule.onNodeWithText("自定义").performClick()
        rule.waitForText("六十天的念头")
        assertTrue(gone("过期的念头") && gone(urgent) && gone("十五天的念头"))
    }

    @Test
    fun swipeRightCompletesRemovesOnboardingAndShowsUnlockedAchievement() {
        launch(task("onboarding_2", "向右滑动完成", 15), task("book", "读完一本书", 7))
        rule.waitForText("读完一本书")
        swipe("向右滑动完成", right = true)
        rule.waitUntil(5_000) { gone("向右滑动完成") }
        // Completing an onboarding card must not unlock the achievement; it appears only after the
        // real thought is completed.
        assertTrue("no achievement for onboarding cards", gone("初心者"))

        swipe("读完一本书", right = true)
        rule.waitForText("初心者")
        val rows = allTasks()
        // The onboarding row is removed outright, while the real thought stays with status
        // COMPLETED.
        assertNull(rows.find { it.id == "onboarding_2" })
        assertEquals("COMPLETED", rows.single { it.id == "book" }.status)
    }

    @Test
    fun swipeLeftMovesToTrashAndDeletesOnboardingCards() {
        launch(task("onboarding_3", "向左滑动放下", 30), task("gym", "办一张健身卡", 15))
        rule.waitForText("办一张健身卡")
        swipe("向左滑动放下", right = false)
        swipe("办一张健身卡", right = false)
        rule.waitUntil(5_000) { gone("向左滑动放下") && gone("办一张健身卡") }
        val rows = allTasks()
        assertNull(rows.find { it.id == "onboarding_3" })
        // Trashing a real thought is a status change to DELETED, while an onboarding card's row is
        // deleted.
        assertEquals("DELETED", rows.single { it.id == "gym" }.status)
    }

    @Test
    fun longPressRestartsWindowAndCountsReset() {
        launch(task("water", "每天喝八杯水", 7, ageMs = 3 * DAY))
        // A 7-day window, 3 days old, leaves just under 4 days once the milliseconds since seeding
        // are counted, shown as 3天. After the reset just under 7 days remain, shown as 6天.
        rule.waitForText("3天")
        val before = System.currentTimeMillis()
        rule.onNodeWithText("每天喝八杯水").performTouchInput { longClick() }
        rule.waitForText("6天")
        val row = allTasks().single()
        assertEquals(1, row.resetCount)
        // The reset restarts the window at the press, so createdAt is no earlier than the time
        // read before it and the deadline is exactly 7 days later.
        assertTrue(row.createdAt >= before)
        assertEquals(row.createdAt + 7 * DAY, row.deadlineAt)
    }

    @Test
    fun holdingAddButtonRecordsAndOpensCreateWithRecognisedText() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        rule.waitForText(EMPTY_HOME)
        val fab = rule.onNodeWithTag("home_fab")
        // Only the press, no release: the FAB stays held while the virtual clock moves 600 ms, and
        // the recogniser it starts is then fetched below.
        fab.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(600)
        // Takes the recogniser the app created during the hold; partial results are delivered to
        // it before the finger lifts.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val words = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("项目 A+B 完成50%"))
        }
        shadowOf(recognizer).triggerOnPartialResults(words)
        fab.performTouchInput { up() }
        rule.waitForText("新的念头")
        // The recognised text, with its symbols and digits, arrives unchanged in the create
        // screen.
        rule.onNodeWithText("项目 A+B 完成50%").assertExists()
    }

    @Test
    fun clipboardTextBecomesThoughtThroughPromptAndSheet() {
        copy("周末去海边看日落")
        launch()
        rule.waitForText("发现剪贴板内容")
        rule.onNodeWithText("周末去海边看日落").assertExists()
        rule.onNodeWithText("记录为念头").performClick()
        rule.waitForText("记录念头 ✨")
        rule.onNodeWithText("记录念头 ✨").performScrollTo().performClick()
        rule.waitUntil(5_000) { gone("记录念头 ✨") && !gone("周末去海边看日落") }
        // A thought created from the clipboard sheet without choosing a duration gets 7 days.
        assertEquals(7, allTasks().single { it.content == "周末去海边看日落" }.durationDays)
    }

    /** Short, digits-only and stale clips raise no prompt; a dismissed clip is not offered again. */
    @Test
    fun clipboardPromptsOnlyForFreshWorthwhileUnprocessedText() {
        // Two characters are too short to raise a prompt.
        copy("ab")
        launch()
        rule.waitForText(EMPTY_HOME)
        // waitForIdle first gives a prompt every chance to appear, so its absence is not just a
        // timing gap.
        val noPrompt = { rule.waitForIdle(); assertTrue(gone("发现剪贴板内容")) }
        noPrompt()
        // A digits-only clip raises no prompt either.
        copy("20240601")
        resume()
        noPrompt()
        // A clip 31 minutes old counts as stale.
        copy("半小时前复制的一段话", ageMs = 31 * 60_000L)
        resume()
        noPrompt()

        copy("今晚给妈妈打电话")
        resume()
        rule.waitForText("发现剪贴板内容")
        // The dismissed clip stays on the clipboard; the resume below must not offer it a second
        // time.
        rule.onNodeWithText("忽略").performClick()
        resume()
        noPrompt()
    }

    @Test
    fun unlockedTimeControlMovesClockAndPostsReminderDueLater() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TimeTravelState.unlock()
        // 4.5 days into a 7-day window leaves 2.5 days, shown as 2天. After +1天 moves the clock a
        // day, 1.5 days remain, shown as 1天, and the due-soon notice must then be posted.
        launch(task("song", "学会一首新歌", 7, ageMs = 4 * DAY + 12 * HOUR))
        rule.waitForText("2天")
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        val dueSoon = {
            manager.allNotifications.filter {
                // Matches both title and body, so only this thought's due-soon notice is counted.
                it.extras.getString(Notification.EXTRA_TITLE) == "你有念头快到期啦" &&
                    it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "学会一首新歌"
            }
        }
        assertTrue(dueSoon().isEmpty())

        rule.onNodeWithText("+1天").performClick()
        rule.waitForText("1天")
        // Exactly one notice: the clock move posts it once, not repeatedly.
        rule.waitUntil(5_000) { rule.waitForIdle(); dueSoon().size == 1 }
    }
}
