package com.mirovel.notification

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.mirovel.data.preferences.UserPreferencesRepository
import com.mirovel.data.repository.TaskRepository
import java.util.concurrent.TimeUnit

/**
 * Schedules ReminderWorker and posts the notifications that do not come from the worker: the test
 * notification and the reminders of a simulated check. Provided by AppModule.
 */
class ReminderManager(
    private val context: Context,
    private val taskRepository: TaskRepository,
    private val userPreferencesRepository: UserPreferencesRepository
) {

    companion object {
        private const val CHECK_INTERVAL_HOURS = 1L
        private const val NOTIFICATION_ID_TEST = 1
        private const val NOTIFICATION_ID_50_PERCENT = 500
        private const val NOTIFICATION_ID_80_PERCENT = 1000
        private const val NOTIFICATION_ID_EXPIRED = 2000
    }

    /**
     * KEEP leaves an already scheduled run in place, so calling this on every start does not push
     * the next check back.
     */
    fun schedulePeriodicReminder() {
        val request = PeriodicWorkRequestBuilder<ReminderWorker>(CHECK_INTERVAL_HOURS, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            ReminderWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelReminders() {
        WorkManager.getInstance(context).cancelUniqueWork(ReminderWorker.WORK_NAME)
    }

    fun sendTestNotification() {
        showNotification(NOTIFICATION_ID_TEST, "念头提醒已开启", "念头时间流逝到一半或快到期时，会在这里提醒你", null)
    }

    /**
     * The worker's check as if now were simulatedNow. Nothing is marked as notified, so a
     * simulation does not take away the real reminders.
     */
    suspend fun simulateCheck(simulatedNow: Long) {
        val settings = userPreferencesRepository.getReminderSettingsSync()
        if (!settings.notificationEnabled) return

        if (settings.reminder50Percent) {
            taskRepository.getTasksApproaching50Percent(simulatedNow).forEach { task ->
                showNotification(NOTIFICATION_ID_50_PERCENT + task.id.hashCode(), "你有念头时间已流逝一半", task.content, task.id)
            }
        }

        if (settings.reminder80Percent) {
            taskRepository.getTasksApproaching80Percent(simulatedNow).forEach { task ->
                showNotification(NOTIFICATION_ID_80_PERCENT + task.id.hashCode(), "你有念头快到期啦", task.content, task.id)
            }
        }

        taskRepository.getExpiredTasks(simulatedNow).forEach { task ->
            showNotification(NOTIFICATION_ID_EXPIRED + task.id.hashCode(), "你有念头已到期", task.content, task.id)
        }
    }

    private fun showNotification(notificationId: Int, title: String, content: String, taskId: String?) {
        ReminderWorker.showReminderNotification(context, notificationId, title, content, taskId)
    }
}
