/*
 * Walks the profile screen with notifications granted. It checks status counts from seeded rows
 * and the notification switch, which cancels and reschedules the unique reminder work and gates
 * the 50% and 80% switches. It also checks nickname saving with trimming, and the version row:
 * seven quick taps unlock time travel, and a later single tap runs an update check. relock runs
 * after each test so the shared TimeTravelState starts locked for the next one.
 */
package com.mirovel.ui.profile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import com.mirovel.notification.ReminderWorker
import com.mirovel.ui.MainActivity
import com.mirovel.ui.components.TimeTravelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J10: the profile screen reached from Home, with notifications permitted. */
@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = TestSupport.context as Application

    /**
     * Maps each work info under the reminder's unique name to its state, so the checks can require
     * all entries cancelled or any still unfinished.
     */
    private fun reminderWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReminderWorker.WORK_NAME).get().map { it.state }

    @After
    fun relock() = TimeTravelState.lock()

    @Test
    fun countsNotificationSwitchUsernameAndVersionRow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestSupport.skipOnboarding()
        val now = System.currentTimeMillis()
        TestSupport.seed(
            thought("跑步", now, 7), thought("读书", now, 15), thought("早睡", now, 30),
            thought("搬家", now - DAY, 7, "COMPLETED", completedAt = now),
            thought("学画", now - DAY, 7, "DELETED", deletedAt = now),
            thought("养猫", now - DAY, 7, "DELETED", deletedAt = now)
        )
        // Locked before launch so the seven-tap unlock below starts from a known state.
        TimeTravelState.lock()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openProfile()
            // Three active, one completed, two deleted; each count must sit beside its label, so a
            // bare digit elsewhere cannot satisfy the wait.
            for ((label, count) in listOf("进行中" to "3", "已完成" to "1", "已放下" to "2")) {
                rule.waitFor(hasText(count) and hasAnySibling(hasText(label)))
            }

            // Off cancels the periodic reminder and disables the 50 % / 80 % rows; on schedules it again.
            rule.onNodeWithText("通知提醒").performClick()
            // Off leaves the unique work listed but every entry CANCELLED; an empty list does not
            // pass.
            rule.waitUntil(5_000) { rule.waitForIdle(); reminderWork().let { it.isNotEmpty() && it.all { s -> s == WorkInfo.State.CANCELLED } } }
            rule.onNodeWithText("80% 提醒").assertIsNotEnabled()
            rule.onNodeWithText("通知提醒").performClick()
            // Back on, at least one entry is unfinished, so the work was enqueued again.
            rule.waitUntil(5_000) { rule.waitForIdle(); reminderWork().any { !it.isFinished } }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            // Turning reminders on also posts a confirmation notification.
            assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "念头提醒已开启" })
            rule.onNodeWithText("50% 提醒").assertIsOff().performClick()
            rule.onNodeWithText("50% 提醒").assertIsOn()

            // Input with surrounding spaces is stored as the trimmed name.
            rule.onNodeWithText("昵称").performTextInput("  小满 ")
            rule.onNodeWithContentDescription("保存").performClick()
            rule.waitForIdle()
            val prefs = app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
            assertEquals("小满", prefs.getString("username", null))
            // A whitespace-only name is refused, so the stored name stays the earlier one.
            rule.onNodeWithText("昵称").performTextReplacement("   ")
            rule.onNodeWithContentDescription("保存").performClick()
            assertEquals("小满", prefs.getString("username", null))

            // Seven quick taps unlock time travel (no pause, so no version check starts) ...
            rule.onNodeWithText("版本").performScrollTo()
            // With autoAdvance off, the seven clicks land with no virtual time between them, so
            // they count as quick taps and no delayed version check starts.
            rule.mainClock.autoAdvance = false
            repeat(7) { rule.onNodeWithText("版本").performClick() }
            rule.mainClock.autoAdvance = true
            assertTrue(TimeTravelState.unlocked.value)
            assertEquals("时光机已解锁", ShadowToast.getTextOfLatestToast())
            // ... and one tap, after its pause, checks for updates.
            rule.onNodeWithText("版本").performClick()
            rule.waitForText("当前已是最新版本")
        }
    }
}
