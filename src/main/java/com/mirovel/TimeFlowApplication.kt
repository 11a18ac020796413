/*
 * Starts the app process: Hilt injects a worker factory and a ReminderManager, the factory is
 * given to WorkManager through Configuration.Provider, and onCreate registers the reminder
 * notification channel before starting periodic reminder scheduling on a background coroutine.
 */
package com.mirovel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.mirovel.notification.ReminderManager
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class TimeFlowApplication : Hilt_TimeFlowApplication(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var reminderManager: ReminderManager

    /**
     * SupervisorJob stops one failed child from cancelling the scope, and the Default dispatcher
     * keeps this work off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Hilt injects the fields during super.onCreate(), so reminderManager can be used only
        // after this call.
        super.onCreate()
        createNotificationChannel()
        // The scheduling is launched, not awaited, so onCreate returns without waiting for it.
        appScope.launch {
            reminderManager.schedulePeriodicReminder()
        }
    }

    private fun createNotificationChannel() {
        // Notifications must use the id "timeflow_reminders" to land in this channel. Creating it
        // again on each launch with the same id does not reset settings the user has changed.
        val channel = NotificationChannel(
            "timeflow_reminders",
            "念头提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "念头到期提醒通知"
            enableVibration(true)
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
