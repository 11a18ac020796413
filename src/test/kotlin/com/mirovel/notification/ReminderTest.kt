/*
 * Checks reminder behavior by running ReminderWorker directly and by calling the reminder
 * manager's simulated check. Thoughts are built relative to a fixed now, so each one's elapsed
 * fraction is known, and setUp first waits out the app's own periodic run. Each test then compares
 * the posted titles and texts with what the settings allow, and checks which trashed rows remain.
 */
package com.mirovel.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import com.mirovel.TestSupport
import com.mirovel.TimeFlowApplication
import com.mirovel.data.model.Task
import com.mirovel.data.preferences.UserPreferencesRepository
import com.mirovel.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J15 and J17's back end: the reminder worker and the simulated check post what is due, as the settings allow. */
@RunWith(AndroidJUnit4::class)
class ReminderTest {
    /**
     * The application is typed as TimeFlowApplication to reach its worker factory and its reminder
     * manager.
     */
    private val app = ApplicationProvider.getApplicationContext<TimeFlowApplication>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    private val now = System.currentTimeMillis()

    /**
     * The thought is created progress × days ago, so its elapsed fraction at now equals progress.
     * For example, 0.6 with 10 days is created 6 days ago and falls due in 4.
     */
    private fun thought(id: String, progress: Double, days: Int = 10, flagged80: Boolean = false): Task {
        val created = now - (progress * days * day).toLong()
        return Task(id = id, content = "念头$id", createdAt = created, durationDays = days,
            deadlineAt = created + days * day, notified80Percent = flagged80)
    }

    private fun trashed(id: String, daysAgo: Int) =
        thought(id, 0.1).copy(status = "DELETED", deletedAt = now - daysAgo * day)

    @Before
    fun setUp() {
        // The permission is granted so that posting is not refused for lack of it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The app schedules its periodic run as it starts, and WorkManager runs it at once: let it finish first.
        waitFor {
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReminderWorker.WORK_NAME).get()
            // Waiting ends when no run is RUNNING or ENQUEUED to start within the next minute.
            infos.isNotEmpty() && infos.none { it.state == WorkInfo.State.RUNNING ||
                it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis < System.currentTimeMillis() + 60_000 }
        }
        // Removes whatever that run posted.
        manager.cancelAll()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idles the main looper on each pass, so tasks posted to it run while the test waits.
            // check fails with "timed out" after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Runs ReminderWorker made by the app's HiltWorkerFactory. (WorkManager keeps its instance in a static,
     * which under Robolectric stays bound to the first test's application, so it is not used to run it.)
     */
    private fun runWorker(clear: Boolean = true): List<Pair<String?, String?>> {
        if (clear) manager.cancelAll()
        // Uses a random id and empty input, with progress and foreground updaters that fail if the
        // worker calls them.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, Executors.newSingleThreadExecutor(), Dispatchers.Default,
            WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), app.workerFactory,
            { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        val worker = app.workerFactory.createWorker(app, ReminderWorker::class.java.name, params) as ReminderWorker
        // doWork is called directly and must report success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        return posted()
    }

    /**
     * Collects the title and text of each notification, sorted by text so assertions do not depend
     * on posting order.
     */
    private fun posted() = shadowOf(manager).allNotifications.map {
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
    }.sortedBy { it.second }

    @Test
    fun workerPostsDueRemindersOnceAsSettingsAllowAndPurgesOldTrash() {
        // A is at 60 %, B at 85 %, C at 90 % and already flagged for 80 %, and D at 20 %. The
        // trash rows were deleted 8 days and 2 days ago.
        TestSupport.seed(thought("A", 0.6), thought("B", 0.85), thought("C", 0.9, flagged80 = true),
            thought("D", 0.2), trashed("old", 8), trashed("recent", 2))
        val half = "你有念头时间已流逝一半"
        val late = "你有念头快到期啦"

        // Defaults: 50 % off, 80 % on.
        assertEquals(listOf(late to "念头B"), runWorker())
        // Only B is due: A is under 80 % while the 50 % reminder is off, C was already flagged,
        // and D is too early. Tapping B's notification opens MainActivity with B's id.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("B", tap.getStringExtra("taskId"))
        val rows = TestSupport.allTasks().associateBy { it.id }
        // The 8-day-old trash row was purged, while the 2-day-old one was kept.
        assertEquals(setOf("A", "B", "C", "D", "recent"), rows.keys)
        assertEquals(true, rows.getValue("B").notified80Percent)

        UserPreferencesRepository(app).setReminder50Percent(true)
        // With the half reminder on, A, B and C each get it, even though B and C are past 80 %. D
        // at 20 % does not.
        assertEquals(listOf(half to "念头A", half to "念头B", half to "念头C"), runWorker())
        // A thought due in a later run gets a notification of its own; the earlier ones stay.
        TestSupport.seed(thought("E", 0.55))
        assertEquals(listOf(half to "念头A", half to "念头B", half to "念头C", half to "念头E"), runWorker(clear = false))
        // Another run posts nothing, so each reminder is posted only once.
        assertEquals(emptyList<Any>(), runWorker())
    }

    @Test
    fun workerWithNotificationsOffPostsNoneButStillPurges() {
        TestSupport.seed(thought("B", 0.85), trashed("old", 8))
        UserPreferencesRepository(app).setNotificationEnabled(false)
        // Nothing is posted with notifications switched off, yet old trash is still purged.
        assertEquals(emptyList<Any>(), runWorker())
        assertEquals(listOf("B"), TestSupport.allTasks().map { it.id })
    }

    @Test
    fun simulatedCheckPostsTheRemindersDueAtThatTime() {
        // Both thoughts start at now: T lasts 7 days and L lasts 100.
        TestSupport.seed(thought("T", 0.0, days = 7), thought("L", 0.0, days = 100))
        UserPreferencesRepository(app).setReminder50Percent(true)
        runBlocking { app.reminderManager.simulateCheck(now) }
        assertEquals(emptyList<Any>(), posted())
        // At 5.6 days T is at 80 % (5.6 / 7). Only the late reminder is expected, not also the
        // half reminder it has passed.
        runBlocking { app.reminderManager.simulateCheck(now + (5.6 * day).toLong()) }
        assertEquals(listOf("你有念头快到期啦" to "念头T"), posted())
        // A 100-day thought is reminded at half and at 80 %, though its deadline is still weeks away.
        manager.cancelAll()
        runBlocking { app.reminderManager.simulateCheck(now + (50.5 * day).toLong()) }
        // At 50.5 days L reaches its half, and T is past its deadline.
        assertEquals(listOf("你有念头时间已流逝一半" to "念头L", "你有念头已到期" to "念头T"), posted())
        runBlocking { app.reminderManager.simulateCheck(now + (80.5 * day).toLong()) }
        // The notifications from 50.5 days stay posted, and L now also gets its 80 % reminder. The
        // result is compared as a set, so order does not matter.
        assertEquals(setOf("你有念头时间已流逝一半" to "念头L", "你有念头快到期啦" to "念头L", "你有念头已到期" to "念头T"),
            posted().toSet())
    }
}
