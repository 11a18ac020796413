/*
 * Backs the profile screen with a single ProfileUiState that is built from task counts and from
 * the username, avatar path and reminder preference flows. The counts are read at start and again
 * on refresh, while each preference flow is collected in its own coroutine that copies its fields
 * into the state. Most user actions write to UserPreferencesRepository rather than to the state,
 * and only notification permission is set on the state directly. Auth state is shared from
 * AuthRepository, and every Authenticated value starts a full sync. Notification changes schedule
 * or cancel reminders through ReminderManager.
 */
package com.mirovel.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.model.TaskStatus
import com.mirovel.data.preferences.UserPreferencesRepository
import com.mirovel.data.remote.auth.AuthRepository
import com.mirovel.data.remote.auth.AuthState
import com.mirovel.data.remote.sync.SyncRepository
import com.mirovel.data.repository.TaskRepository
import com.mirovel.notification.ReminderManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Hilt supplies the six constructor dependencies, and the application Context is used for filesDir
 * and the content resolver in saveAvatar.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    private val reminderManager: ReminderManager,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val authRepository: AuthRepository,
    private val syncRepository: SyncRepository,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * Every writer uses update with copy and touches only its own fields, so values set by one
     * source are kept when another source emits.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * The auth flow stays active for 5 seconds after the last collector leaves, and it reads as
     * AuthState.Loading until the upstream first emits. observeAuthForSync collects it from init,
     * so it stays subscribed for the ViewModel's life.
     */
    val authState: StateFlow<AuthState> = authRepository.authState.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AuthState.Loading
    )

    /**
     * Each call launches a coroutine and returns at once, so this order does not decide which data
     * reaches the state first.
     */
    init {
        loadStats()
        observeReminderSettings()
        observeAvatarPath()
        observeUsername()
        observeAuthForSync()
    }

    /**
     * Counts are read once per call rather than observed, so the screen must call this to see task
     * changes made elsewhere.
     */
    fun refreshStats() {
        loadStats()
    }

    fun signOut() {
        viewModelScope.launch {
            authRepository.signOut()
        }
    }

    private fun observeAuthForSync() {
        viewModelScope.launch {
            authState.collect { state ->
                if (state is AuthState.Authenticated) {
                    // Sync runs in its own coroutine so collecting auth states is not blocked
                    launch(Dispatchers.IO) {
                        try {
                            // A sync starts for each Authenticated emission, even if an earlier
                            // sync is still running, and any failure is only printed.
                            syncRepository.fullSync()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private fun loadStats() {
        viewModelScope.launch {
            // The three counts are read in sequence and then written in one update, so the three
            // fields from one call change together.
            val active = taskRepository.getTaskCountByStatus(TaskStatus.ACTIVE)
            val completed = taskRepository.getTaskCountByStatus(TaskStatus.COMPLETED)
            val deleted = taskRepository.getTaskCountByStatus(TaskStatus.DELETED)

            _uiState.update {
                it.copy(
                    activeCount = active,
                    completedCount = completed,
                    deletedCount = deleted
                )
            }
        }
    }

    private fun observeReminderSettings() {
        viewModelScope.launch {
            userPreferencesRepository.reminderSettings.collect { settings ->
                _uiState.update {
                    it.copy(
                        notificationEnabled = settings.notificationEnabled,
                        reminder50PercentEnabled = settings.reminder50Percent,
                        reminder80PercentEnabled = settings.reminder80Percent
                    )
                }
            }
        }
    }

    private fun observeAvatarPath() {
        viewModelScope.launch {
            userPreferencesRepository.avatarPath.collect { path ->
                _uiState.update { it.copy(avatarPath = path) }
            }
        }
    }

    private fun observeUsername() {
        viewModelScope.launch {
            userPreferencesRepository.username.collect { name ->
                _uiState.update { it.copy(username = name) }
            }
        }
    }

    fun saveUsername(name: String) {
        // Input that is empty or only whitespace is ignored and keeps the stored name, while "
        // abc  " is saved as "abc".
        val trimmed = name.trim()
        if (trimmed.isNotEmpty()) {
            userPreferencesRepository.setUsername(trimmed)
        }
    }

    fun saveAvatar(uri: Uri) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // The directory is created on first use inside app-private storage.
                    val avatarDir = File(appContext.filesDir, "avatar")
                    if (!avatarDir.exists()) avatarDir.mkdirs()

                    // The previous avatar file is removed only after the new one is written, so a
                    // failed copy keeps it, and only one file stays in the avatar directory.
                    val oldPath = userPreferencesRepository.getAvatarPathSync()

                    // The current time in the name gives each save a path different from the old
                    // file, so the stored avatar path always changes.
                    val avatarFile = File(avatarDir, "avatar_${System.currentTimeMillis()}.jpg")
                    // With no stream to read, nothing is written and the old avatar stays.
                    (appContext.contentResolver.openInputStream(uri) ?: return@withContext).use { input ->
                        FileOutputStream(avatarFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    if (oldPath != null) {
                        File(oldPath).delete()
                    }

                    // An exception before this line, such as a failed read or write, is printed
                    // below and leaves the stored path unchanged.
                    userPreferencesRepository.setAvatarPath(avatarFile.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only the permission flag is stored, and a reminder is scheduled when permission is granted
     * and notificationEnabled in the current state is true. For example, hasPermission true with
     * notificationEnabled false schedules nothing.
     */
    fun updateNotificationPermission(hasPermission: Boolean, isInitialCheck: Boolean = false) {
        val previousPermission = _uiState.value.hasNotificationPermission
        _uiState.update { it.copy(hasNotificationPermission = hasPermission) }

        if (hasPermission && _uiState.value.notificationEnabled) {
            reminderManager.schedulePeriodicReminder()
        }
    }

    /**
     * Enabling schedules reminders whether or not permission is held. The test notification is
     * sent only when the last value passed to updateNotificationPermission was true, and disabling
     * cancels reminders.
     */
    fun setNotificationEnabled(enabled: Boolean) {
        userPreferencesRepository.setNotificationEnabled(enabled)
        if (enabled) {
            reminderManager.schedulePeriodicReminder()
            if (_uiState.value.hasNotificationPermission) {
                reminderManager.sendTestNotification()
            }
        } else {
            reminderManager.cancelReminders()
        }
    }

    /**
     * This only stores the flag, and nothing here reschedules reminders.
     */
    fun setReminder50PercentEnabled(enabled: Boolean) {
        userPreferencesRepository.setReminder50Percent(enabled)
    }

    fun setReminder80PercentEnabled(enabled: Boolean) {
        userPreferencesRepository.setReminder80Percent(enabled)
    }
}
