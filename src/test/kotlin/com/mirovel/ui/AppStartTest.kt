/*
 * Launches MainActivity under the real application and checks startup end to end. The splash
 * slogan is asserted while the compose clock is frozen. Once 2.5 seconds of virtual time pass,
 * Home must show the onboarding cards. The startup side effects are then checked: a reminder
 * notification channel and one unique reminder work entry. The companion's BeforeClass hook clears
 * WorkManager's static instances before the rule creates the activity, so the unique-work query
 * sees only work this application scheduled.
 */
package com.mirovel.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.mirovel.TimeFlowApplication
import com.mirovel.notification.ReminderWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1: the real application starts, MainActivity shows the splash and then Home with the onboarding cards. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSplashThenHomeWithOnboardingCards() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Confirms the test runs under the application class itself, so the channel and work
        // checks below reflect its own startup work.
        assertTrue(app is TimeFlowApplication)
        // Freezing the clock keeps the splash on screen long enough to assert it. Advancing
        // exactly 2,500 ms then lets it hand over to Home without depending on real time.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("把时间，留给真正重要的事").assertExists()
        rule.mainClock.advanceTimeBy(2_500)
        rule.mainClock.autoAdvance = true

        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("欢迎来到 Timeflow", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("试试长按这张卡片，会时光倒流哦").assertExists()
        // The slogan must have left the semantics tree entirely, so the splash is gone rather than
        // merely covered by Home.
        assertTrue(rule.onAllNodesWithText("把时间，留给真正重要的事").fetchSemanticsNodes().isEmpty())

        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(ReminderWorker.CHANNEL_ID))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReminderWorker.WORK_NAME).get()
        // Exactly one work info under the unique name shows startup scheduled the reminder; the
        // BeforeClass reset keeps earlier tests' work out of this count.
        assertEquals(1, work.size)
    }

    companion object {
        /**
         * WorkManager keeps its instance in statics, bound to the application of the first test that
         * used it: forget it, so this test's application schedules into a WorkManager of its own.
         */
        @JvmStatic
        @BeforeClass
        fun forgetEarlierWorkManager() {
            listOf("sDefaultInstance", "sDelegatedInstance").forEach { name ->
                androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
