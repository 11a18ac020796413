package com.mirovel.data.preferences

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Defaults match ProfileUiState: notifications on, 50% reminder off, 80% reminder on.
 */
data class ReminderSettings(
    val notificationEnabled: Boolean = true,
    val reminder50Percent: Boolean = false,
    val reminder80Percent: Boolean = true
)

/**
 * User settings kept in SharedPreferences. Every write goes through this singleton, which
 * updates the matching flow in the same call.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        private const val PREFS_NAME = "user_preferences"
        private const val KEY_NOTIFICATION_ENABLED = "notification_enabled"
        private const val KEY_REMINDER_50_PERCENT = "reminder_50_percent"
        private const val KEY_REMINDER_80_PERCENT = "reminder_80_percent"
        private const val KEY_AVATAR_PATH = "avatar_path"
        private const val KEY_USERNAME = "username"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _reminderSettings = MutableStateFlow(readReminderSettings())
    val reminderSettings: StateFlow<ReminderSettings> = _reminderSettings.asStateFlow()

    private val _avatarPath = MutableStateFlow(prefs.getString(KEY_AVATAR_PATH, null))
    val avatarPath: StateFlow<String?> = _avatarPath.asStateFlow()

    private val _username = MutableStateFlow(prefs.getString(KEY_USERNAME, null))
    val username: StateFlow<String?> = _username.asStateFlow()

    private fun readReminderSettings(): ReminderSettings {
        val defaults = ReminderSettings()
        return ReminderSettings(
            notificationEnabled = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, defaults.notificationEnabled),
            reminder50Percent = prefs.getBoolean(KEY_REMINDER_50_PERCENT, defaults.reminder50Percent),
            reminder80Percent = prefs.getBoolean(KEY_REMINDER_80_PERCENT, defaults.reminder80Percent)
        )
    }

    fun getReminderSettingsSync(): ReminderSettings = readReminderSettings()

    fun getAvatarPathSync(): String? = prefs.getString(KEY_AVATAR_PATH, null)

    fun setAvatarPath(path: String) {
        prefs.edit().putString(KEY_AVATAR_PATH, path).apply()
        _avatarPath.value = path
    }

    fun setUsername(name: String) {
        prefs.edit().putString(KEY_USERNAME, name).apply()
        _username.value = name
    }

    fun setNotificationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply()
        _reminderSettings.value = readReminderSettings()
    }

    fun setReminder50Percent(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REMINDER_50_PERCENT, enabled).apply()
        _reminderSettings.value = readReminderSettings()
    }

    fun setReminder80Percent(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REMINDER_80_PERCENT, enabled).apply()
        _reminderSettings.value = readReminderSettings()
    }
}
