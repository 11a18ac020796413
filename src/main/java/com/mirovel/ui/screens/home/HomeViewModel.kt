package com.mirovel.ui.screens.home

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.model.Task
import com.mirovel.data.repository.TaskRepository
import com.mirovel.notification.ReminderManager
import com.mirovel.ui.clipboard.ClipboardDetector
import com.mirovel.ui.components.AchievementCalculator
import com.mirovel.ui.screens.museum.Achievement
import com.mirovel.util.ImageUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * HomeViewModel - state for the home screen: task list and filter,
 * clipboard prompt, create sheet, onboarding tasks and achievement dialogs.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    private val clipboardDetector: ClipboardDetector,
    private val reminderManager: ReminderManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * This is the unfiltered list from the last emission, kept so setFilter can filter again
     * without querying the repository.
     */
    private var allTasks: List<Task> = emptyList()

    // ---- Achievement State ----
    private val _newlyUnlockedAchievement = MutableStateFlow<Achievement?>(null)
    val newlyUnlockedAchievement: StateFlow<Achievement?> = _newlyUnlockedAchievement.asStateFlow()
    private val achievementQueue = mutableListOf<Achievement>()
    private val notifiedPrefs = context.getSharedPreferences("achievement_notified", Context.MODE_PRIVATE)

    // ---- Onboarding ----
    private val onboardingPrefs = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    /**
     * Dismisses the achievement unlock dialog and shows the next queued one (if any).
     */
    fun dismissAchievementDialog() {
        // Without this guard, a repeated dismiss with no dialog showing would pull the next queued
        // achievement early and show it by surprise.
        if (_newlyUnlockedAchievement.value == null) return
        _newlyUnlockedAchievement.value = null
        showNextAchievement()
    }

    private fun showNextAchievement() {
        if (achievementQueue.isNotEmpty()) {
            // The queue is first in, first out, so achievements appear in the order they were
            // queued.
            _newlyUnlockedAchievement.value = achievementQueue.removeAt(0)
        }
    }

    /**
     * Compares current achievements against the SharedPreferences-persisted set of
     * already notified IDs to find NEW achievements and queues dialogs for them.
     */
    private suspend fun checkNewAchievements() {
        val completedTasks = taskRepository.getCompletedTasksOnce()
        val achievements = AchievementCalculator.computeAchievements(completedTasks)
        val notifiedIds = notifiedPrefs.getStringSet("notified_ids", emptySet()) ?: emptySet()
        // Only unlocked achievements whose id is not yet stored count as new, so each one is
        // announced at most once, even across launches.
        val newlyUnlocked = achievements.filter { it.isUnlocked && it.id !in notifiedIds }
        if (newlyUnlocked.isNotEmpty()) {
            // Persist notified IDs
            val updated = notifiedIds + newlyUnlocked.map { it.id }.toSet()
            // This writes a new set built with "+" rather than changing the one returned by
            // getStringSet, which SharedPreferences says must not be modified. apply() saves in
            // the background.
            notifiedPrefs.edit().putStringSet("notified_ids", updated).apply()
            // Queue all newly unlocked achievements
            achievementQueue.addAll(newlyUnlocked)
            showNextAchievement()
        }
    }

    /**
     * Creates preset onboarding tasks for first-time users.
     * Each card explains one interaction:
     * 1. Welcome and card color over time
     * 2. Swipe right to complete
     * 3. Swipe left to let go
     * 3b. Long press (dates lie in the past)
     * 4. FAB usage guidance
     *
     * Arguments: id, content, createdAt, durationDays, and the end time of the duration.
     */
    private fun createOnboardingTasks(): List<Task> {
        val now = System.currentTimeMillis()
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        val dayMs = 86_400_000L

        // The small offsets give distinct createdAt values: onboarding_1 = now+4, _2 = now+3, _3 =
        // now+2, _4 = now+1. onboarding_3b is created 10 days ago and ends 3 days ago, a 7-day
        // span that has already passed.
        return listOf(
            // Task A: welcome, card color deepens over time
            Task(
                "onboarding_1",
                "欢迎来到 Timeflow。卡片的颜色会随着时间的流逝，像发酵的果实一样慢慢变深。",
                now + 4,
                7,
                now + 7 * dayMs
            ),
            // Task B: guidance for swiping to complete (slide from left to right)
            Task(
                "onboarding_2",
                "试着将这张卡片向右滑动。那是完成一个念头的动作。完成的念头，可以在个人中心 - 成就博物馆查看",
                now + 3,
                15,
                now + 15 * dayMs
            ),
            // Task C: guidance for swiping to delete (slide from right to left)
            Task(
                "onboarding_3",
                "如果有些念头不再重要了，你可以向左滑动，温柔地放下它。放下的念头，可以在个人中心-心念寄存馆查看并复原哦",
                now + 2,
                30,
                now + 30 * dayMs
            ),
            // Task C1: guidance for long press, created and ended in the past
            Task(
                "onboarding_3b",
                "试试长按这张卡片，会时光倒流哦",
                now - 10 * dayMs,
                7,
                now - 3 * dayMs
            ),
            // Task D: guidance for FAB
            Task(
                "onboarding_4",
                "点击右下角的加号，记录你的第一个念头吧！你也可以将图片分享给 Timeflow 记录念头哦",
                now + 1,
                60,
                now + 60 * dayMs
            )
        )
    }

    fun checkClipboard() {
        // A new clip prompts only with text worth it (3+ characters, not only digits); reading it fills the preview.
        if (clipboardDetector.checkClipboard() && clipboardDetector.readClipboardContent() == null) clipboardDetector.clearPrompt()
    }

    // Expose shouldShowPrompt from ClipboardDetector
    val clipboardPromptVisible: StateFlow<Boolean> = clipboardDetector.shouldShowPrompt

    // Get clipboard content preview
    val clipboardContent: StateFlow<String?> = clipboardDetector.clipboardContent
        .map { it?.text }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Clipboard create sheet visibility
    private val _showCreateSheet = MutableStateFlow(false)
    val showCreateSheet: StateFlow<Boolean> = _showCreateSheet.asStateFlow()

    // Clipboard content for prefilling
    private val _prefilledContent = MutableStateFlow("")
    val prefilledContent: StateFlow<String> = _prefilledContent.asStateFlow()

    init {
        loadTasks()
        viewModelScope.launch(Dispatchers.IO) {
            // The flag is written before the inserts, so onboarding runs at most once; if an
            // insert fails, the tasks are not created again on the next launch.
            val isFirst = !onboardingPrefs.getBoolean("onboarding_completed", false)
            if (isFirst) {
                // First launch: create onboarding tasks
                onboardingPrefs.edit().putBoolean("onboarding_completed", true).apply()
                createOnboardingTasks().forEach { task ->
                    taskRepository.insert(task)
                }
            } else {
                // Already onboarded: one-time update of onboarding_3's text and createdAt
                val fixed = onboardingPrefs.getBoolean("onboarding_v2_fixed", false)
                if (!fixed) {
                    // The flag is set before the lookup, so if onboarding_3 no longer exists, this
                    // update is skipped for good and never retried.
                    onboardingPrefs.edit().putBoolean("onboarding_v2_fixed", true).apply()
                    val existing3 = taskRepository.getTaskById("onboarding_3") ?: return@launch
                    // Make onboarding_3's createdAt one past onboarding_4's
                    val existing4 = taskRepository.getTaskById("onboarding_4")
                    // onboarding_3 gets onboarding_4's createdAt plus 1 ms. If onboarding_4 is
                    // gone, onboarding_3 keeps its own timestamp.
                    val newCreatedAt = if (existing4 != null) existing4.createdAt + 1 else existing3.createdAt
                    val updated3 = existing3.copy(
                        content = "如果有些念头不再重要了，你可以向左滑动，温柔地放下它。放下的念头，可以在个人中心-心念寄存馆查看并复原哦",
                        createdAt = newCreatedAt
                    )
                    taskRepository.insert(updated3)
                }
            }
        }
    }

    fun showClipboardCreateSheet() {
        // Null clipboard content prefills an empty string.
        _prefilledContent.value = clipboardDetector.getCurrentContent() ?: ""
        _showCreateSheet.value = true
        clipboardDetector.markAsProcessed()
    }

    fun dismissClipboardPrompt() {
        clipboardDetector.markAsProcessed()
    }

    fun dismissCreateSheet() {
        _showCreateSheet.value = false
        _prefilledContent.value = ""
    }

    /** Creates a task from the create sheet, copying an attachment to internal storage first */
    fun createTaskFromSheet(content: String, durationDays: Int, attachmentPath: String?) {
        viewModelScope.launch {
            try {
                // Copy image to internal storage within IO dispatcher to avoid main thread I/O
                val internalPath = if (attachmentPath != null) {
                    // The attachment is copied on the IO dispatcher, so file access stays off the
                    // main thread.
                    withContext(Dispatchers.IO) {
                        ImageUtils.copyImageToInternalStorage(context, attachmentPath)
                    }
                } else null
                taskRepository.createTask(content, durationDays, internalPath)
                // The sheet closes only on success. On failure it stays open and the error is
                // shown.
                _showCreateSheet.value = false
                _prefilledContent.value = ""
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "创建念头失败: ${e.message}") }
            }
        }
    }

    private fun loadTasks() {
        viewModelScope.launch {
            taskRepository.activeTasks
                .catch { e ->
                    _uiState.update { it.copy(error = e.message, isLoading = false) }
                }
                .collect { taskList ->
                    allTasks = taskList
                    // Each new emission is filtered with the currently selected filter, so fresh
                    // data respects the active filter.
                    _uiState.update { currentState ->
                        currentState.copy(
                            tasks = filterTasks(allTasks, currentState.selectedFilter),
                            isLoading = false,
                            error = null
                        )
                    }
                }
        }
    }

    fun setFilter(filter: TaskFilter) {
        _uiState.update { currentState ->
            currentState.copy(
                selectedFilter = filter,
                tasks = filterTasks(allTasks, filter)
            )
        }
    }

    private fun filterTasks(tasks: List<Task>, filter: TaskFilter): List<Task> {
        return when (filter) {
            TaskFilter.ALL -> tasks
            // CUSTOM matches any duration outside the preset options. The other filters match
            // their exact day count.
            TaskFilter.CUSTOM -> tasks.filter { it.durationDays !in Task.DURATION_OPTIONS }
            else -> tasks.filter { it.durationDays == filter.days }
        }
    }

    fun completeTask(taskId: String) {
        viewModelScope.launch {
            // Completing an onboarding task removes it permanently, with no achievement check.
            if (taskId.startsWith("onboarding_")) {
                // Onboarding tasks disappear without recording in the museum
                taskRepository.permanentlyDeleteTask(taskId)
            } else {
                // Normal completion flow
                taskRepository.completeTask(taskId)
                checkNewAchievements()
            }
        }
    }

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            if (taskId.startsWith("onboarding_")) {
                // Onboarding tasks are deleted permanently instead of being archived
                taskRepository.permanentlyDeleteTask(taskId)
            } else {
                // Tasks normal deletion flow
                taskRepository.deleteTask(taskId)
            }
        }
    }

    fun resetTask(taskId: String) {
        viewModelScope.launch {
            taskRepository.resetTask(taskId)
            // Onboarding tasks never trigger an achievement check.
            if (!taskId.startsWith("onboarding_")) {
                checkNewAchievements()
            }
        }
    }

    /** Runs the reminder check as if the current time were the given time */
    fun simulateNotificationCheck(simulatedTimeMillis: Long) {
        viewModelScope.launch {
            reminderManager.simulateCheck(simulatedTimeMillis)
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
