/*
 * Runs as a background worker that posts reminders when an active task's time progress reaches 50%
 * or 80%, then purges old trash items. doWork makes sure the channel exists, reads the reminder
 * settings and fetches tasks that are not expired at one timestamp. For each threshold crossed, it
 * posts through the companion's showReminderNotification and then records a flag in the repository
 * so later runs skip that task. The companion function can be called without a worker instance.
 * Any exception asks WorkManager to retry.
 */
package com.mirovel.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mirovel.R
import com.mirovel.data.model.Task
import com.mirovel.data.preferences.UserPreferencesRepository
import com.mirovel.data.repository.TaskRepository
import com.mirovel.ui.MainActivity
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * WorkManager supplies the context and WorkerParameters through assisted injection, and Hilt
 * provides the two repositories.
 */
@HiltWorker
class ReminderWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted workerParams: WorkerParameters,
    private val taskRepository: TaskRepository,
    private val userPreferencesRepository: UserPreferencesRepository
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val WORK_NAME = "task_reminder_work"
        const val CHANNEL_ID = "timeflow_reminders"
        const val CHANNEL_NAME = "念头提醒"
        /**
         * Each of these bases is added to a task's id hash, so the 50% and 80% reminders for one
         * task get different notification IDs.
         */
        private const val NOTIFICATION_ID_50_PERCENT = 500
        private const val NOTIFICATION_ID_80_PERCENT = 1000
        private const val NOTIFICATION_ID_EXPIRED = 2000

        /**
         * Posts one reminder that opens MainActivity, carrying the taskId when there is one.
         * Returns false, posting nothing, when POST_NOTIFICATIONS is not granted.
         */
        fun showReminderNotification(
            context: Context,
            notificationId: Int,
            title: String,
            content: String,
            taskId: String?
        ): Boolean {
            // Check POST_NOTIFICATIONS permission on Android 13+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Below Android 13 no runtime permission is needed, so the check only runs on
                // newer versions.
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!hasPermission) {
                    Log.e("ReminderWorker", "No POST_NOTIFICATIONS permission, skipping notification")
                    return false
                }
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // clears the existing task, so MainActivity starts fresh and receives the taskId
                // extra.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                if (taskId != null) putExtra("taskId", taskId)
            }

            // The request code is the notification ID because PendingIntents that differ only in
            // extras are treated as the same one. FLAG_UPDATE_CURRENT then replaces the extras
            // only when the IDs match.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // BigTextStyle lets long task content expand. PRIORITY_HIGH applies on devices without
            // channels, where the channel's importance does not exist.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
            return true
        }
    }

    override suspend fun doWork(): Result {
        Log.d("ReminderWorker", "doWork: Started checking tasks for reminders")
        return try {
            createNotificationChannel()

            // If reminders are disabled, no flags are set, so a task that crossed a threshold
            // meanwhile can still be notified once reminders are turned back on.
            val settings = userPreferencesRepository.getReminderSettingsSync()
            Log.d("ReminderWorker", "doWork: notificationEnabled=${settings.notificationEnabled}, 50%=${settings.reminder50Percent}, 80%=${settings.reminder80Percent}")

            if (!settings.notificationEnabled) {
                // Reminders disabled, but still need cleanup
                taskRepository.cleanupOldTrashItems()
                Log.d("ReminderWorker", "doWork: Completed successfully")
                return Result.success()
            }

            // One timestamp serves both the query and every progress check, so all tasks in a run
            // are judged at the same instant.
            val currentTime = System.currentTimeMillis()
            val activeTasks = taskRepository.getActiveNonExpiredTasks(currentTime)
            Log.d("ReminderWorker", "doWork: Found ${activeTasks.size} active non-expired tasks")

            for (task in activeTasks) {
                val progress = task.timeProgress(currentTime)

                // Both checks run independently. For example, a task with progress 0.85 and
                // neither flag set passes both checks, so one run posts the 50% reminder and then
                // the 80% one.
                if (settings.reminder50Percent && progress >= 0.5f && !task.notified50Percent) {
                    Log.d("ReminderWorker", "doWork: Task '${task.content.take(20)}' reached 50% (progress=${String.format("%.1f", progress * 100)}%)")
                    // The ID is the base plus the task's hash, so each task keeps its own
                    // notification and a later run does not replace one still showing.
                    showNotification(
                        NOTIFICATION_ID_50_PERCENT + task.id.hashCode(),
                        "你有念头时间已流逝一半",
                        task.content,
                        task
                    )
                    taskRepository.markNotified50Percent(task.id)
                }

                if (settings.reminder80Percent && progress >= 0.8f && !task.notified80Percent) {
                    Log.d("ReminderWorker", "doWork: Task '${task.content.take(20)}' reached 80% (progress=${String.format("%.1f", progress * 100)}%)")
                    showNotification(
                        NOTIFICATION_ID_80_PERCENT + task.id.hashCode(),
                        "你有念头快到期啦",
                        task.content,
                        task
                    )
                    taskRepository.markNotified80Percent(task.id)
                }
            }

            // Cleanup old trash bin items
            taskRepository.cleanupOldTrashItems()
            Log.d("ReminderWorker", "doWork: Completed successfully")

            Result.success()
        } catch (e: Exception) {
            Log.e("ReminderWorker", "doWork: Failed with exception", e)
            // Flags written before the exception stay saved, so a retried run does not repeat
            // reminders already recorded.
            Result.retry()
        }
    }

    /**
     * Creating a channel whose ID already exists does not reset the user's settings for it, so
     * calling this on every run is harmless.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "念头到期提醒通知"
            enableVibration(true)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The result of posting is used only for logging and is not passed back to doWork.
     */
    private fun showNotification(notificationId: Int, title: String, content: String, task: Task) {
        if (showReminderNotification(context, notificationId, title, content, task.id)) {
            Log.d("ReminderWorker", "Notification shown for task: ${task.content.take(10)}")
        }
    }
}
