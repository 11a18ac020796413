/*
 * Turns the repository's stream of completed tasks into one UI state for the museum screen.
 * Construction starts collecting that stream in viewModelScope. Each emitted list is used to
 * recompute stats, achievements and month groups from scratch, and all three are written into the
 * state flow together. The compute functions read only their list argument and the device clock
 * and calendar, and each builds its own Calendar. computeAchievements calls computeLongestStreak,
 * so the streak count shown in stats and the one used in achievements always agree.
 */
package com.mirovel.ui.screens.museum

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Waves
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.model.Task
import com.mirovel.data.repository.TaskRepository
import com.mirovel.ui.theme.TaskColors
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MuseumViewModel @Inject constructor(
    private val taskRepository: TaskRepository
) : ViewModel() {

    /**
     * Only loadData writes this flow; the screen observes it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(MuseumUiState())
    val uiState: StateFlow<MuseumUiState> = _uiState.asStateFlow()

    init {
        // Until the repository emits for the first time, observers see the default MuseumUiState.
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch {
            // This collection runs inside viewModelScope, so it stops when the view model is
            // cleared; every new list replaces the previous results entirely.
            taskRepository.completedTasks.collect { completedTasks ->
                val stats = computeStats(completedTasks)
                val achievements = computeAchievements(completedTasks)
                val groups = groupByMonth(completedTasks)

                // A single copy sets all four fields at once, so observers never see stats from
                // one list combined with groups from another.
                _uiState.update {
                    it.copy(
                        completedTasks = completedTasks,
                        stats = stats,
                        achievements = achievements,
                        monthGroups = groups
                    )
                }
            }
        }
    }

    private fun computeStats(tasks: List<Task>): MuseumStats {
        if (tasks.isEmpty()) return MuseumStats()

        val now = System.currentTimeMillis()
        // Month and year are read before cal is reused inside the count below; the calendar uses
        // the device's default time zone.
        val cal = Calendar.getInstance()
        val thisMonth = cal.get(Calendar.MONTH)
        val thisYear = cal.get(Calendar.YEAR)

        val completedThisMonth = tasks.count { task ->
            task.completedAt?.let {
                // The year is compared as well, so a completion in the same month of an earlier
                // year does not count.
                cal.timeInMillis = it
                cal.get(Calendar.MONTH) == thisMonth && cal.get(Calendar.YEAR) == thisYear
            } ?: false
        }

        val longestStreak = computeLongestStreak(tasks)

        // Completed before the deadline
        val earlyCompletion = tasks.count { task ->
            task.completedAt?.let {
                // The comparison is strict, so a task completed exactly at its deadline is not
                // early. A task with no completedAt is never early but still counts in tasks.size
                // below.
                it < task.deadlineAt
            } ?: false
        }

        // The percentage is truncated, not rounded. For example, 3 early completions out of 8
        // tasks give 300 / 8 = 37.5, which becomes 37.
        val avgEarly = if (tasks.isNotEmpty()) {
            (earlyCompletion.toFloat() * 100 / tasks.size).toInt()
        } else 0

        return MuseumStats(
            totalCompleted = tasks.size,
            thisMonthCompleted = completedThisMonth,
            longestStreak = longestStreak,
            earlyCompletionRate = avgEarly
        )
    }

    private fun computeLongestStreak(tasks: List<Task>): Int {
        if (tasks.isEmpty()) return 0
        val cal = Calendar.getInstance()
        // Each completion time is moved to local midnight of its day, using one shared Calendar;
        // timeInMillis is read right away as a Long. distinct merges several completions on the
        // same day, and the list is sorted ascending.
        val days = tasks.mapNotNull { it.completedAt }
            .map { cal.apply { timeInMillis = it; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis }
            .distinct()
            .sorted()

        // This is reached when every task has a null completedAt.
        if (days.isEmpty()) return 0

        // Any single completion day counts as a streak of 1.
        var maxStreak = 1
        var currentStreak = 1
        val dayMs = 86_400_000L

        for (i in 1 until days.size) {
            // Only consecutive calendar days extend a streak; the gap is rounded to whole days, so
            // the 23 or 25 hours across a daylight-saving change count as one. For example, days
            // Mon, Tue, Wed, Fri give 3.
            if (Math.round((days[i] - days[i - 1]).toDouble() / dayMs) == 1L) {
                currentStreak++
                maxStreak = maxOf(maxStreak, currentStreak)
            } else {
                // A gap resets only the running count; maxStreak keeps the best run seen so far.
                currentStreak = 1
            }
        }
        return maxStreak
    }

    private fun computeAchievements(tasks: List<Task>): List<Achievement> {
        val totalDays = computeLongestStreak(tasks)
        // A null completedColorProgress defaults to 1f, so that task is not counted as fast.
        val fastCompletions = tasks.count { task ->
            task.completedAt != null && (task.completedColorProgress ?: 1f) < 0.5f
        }

        // In every entry, isUnlocked is the same as currentValue >= targetValue. The quantity
        // entries use tasks.size, which also counts tasks without a completedAt. The challenge
        // entries count over the list again for each entry.
        return listOf(
            // Quantity achievements
            Achievement("quantity_1", "初心者", "完成 1 个念头", Icons.Outlined.Eco, TaskColors.coralLight, TaskColors.coralDark, AchievementTier.BRONZE, currentValue = tasks.size, targetValue = 1, isUnlocked = tasks.isNotEmpty()),
            Achievement("quantity_2", "实干家", "完成 10 个念头", Icons.Outlined.Park, TaskColors.coralLight, TaskColors.coralDark, AchievementTier.SILVER, currentValue = tasks.size, targetValue = 10, isUnlocked = tasks.size >= 10),
            Achievement("quantity_3", "收藏家", "完成 50 个念头", Icons.Outlined.Forest, TaskColors.coralLight, TaskColors.coralDark, AchievementTier.GOLD, currentValue = tasks.size, targetValue = 50, isUnlocked = tasks.size >= 50),
            // Streak achievements
            Achievement("streak_1", "小试牛刀", "连续 3 天完成念头", Icons.Outlined.WaterDrop, TaskColors.mintLight, TaskColors.mintDark, AchievementTier.BRONZE, currentValue = totalDays, targetValue = 3, isUnlocked = totalDays >= 3),
            Achievement("streak_2", "持之以恒", "连续 7 天完成念头", Icons.Outlined.Waves, TaskColors.mintLight, TaskColors.mintDark, AchievementTier.SILVER, currentValue = totalDays, targetValue = 7, isUnlocked = totalDays >= 7),
            Achievement("streak_3", "习惯大师", "连续 30 天完成念头", Icons.Outlined.Landscape, TaskColors.mintLight, TaskColors.mintDark, AchievementTier.GOLD, currentValue = totalDays, targetValue = 30, isUnlocked = totalDays >= 30),
            // Speed achievements
            Achievement("speed_1", "快手", "在期限一半内完成 1 个念头", Icons.Outlined.Bolt, TaskColors.skyLight, TaskColors.skyDark, AchievementTier.BRONZE, currentValue = fastCompletions, targetValue = 1, isUnlocked = fastCompletions >= 1),
            Achievement("speed_2", "雷厉风行", "在期限一半内完成 5 个念头", Icons.Outlined.RocketLaunch, TaskColors.skyLight, TaskColors.skyDark, AchievementTier.SILVER, currentValue = fastCompletions, targetValue = 5, isUnlocked = fastCompletions >= 5),
            Achievement("speed_3", "速通大师", "在期限一半内完成 20 个念头", Icons.Outlined.MilitaryTech, TaskColors.skyLight, TaskColors.skyDark, AchievementTier.GOLD, currentValue = fastCompletions, targetValue = 20, isUnlocked = fastCompletions >= 20),
            // Challenge achievements
            Achievement("challenge_1", "长线选手", "完成 1 个 30 天期限的念头", Icons.Outlined.HourglassBottom, TaskColors.amberLight, TaskColors.amberDark, AchievementTier.BRONZE, currentValue = tasks.count { it.durationDays >= 30 }, targetValue = 1, isUnlocked = tasks.any { it.durationDays >= 30 }),
            Achievement("challenge_2", "马拉松", "完成 1 个 90 天以上的念头", Icons.Outlined.DirectionsRun, TaskColors.amberLight, TaskColors.amberDark, AchievementTier.SILVER, currentValue = tasks.count { it.durationDays >= 90 }, targetValue = 1, isUnlocked = tasks.any { it.durationDays >= 90 }),
            Achievement("challenge_3", "永不言弃", "完成 5 个曾重置过的念头", Icons.Outlined.LocalFireDepartment, TaskColors.amberLight, TaskColors.amberDark, AchievementTier.GOLD, currentValue = tasks.count { it.resetCount > 0 }, targetValue = 5, isUnlocked = tasks.count { it.resetCount > 0 } >= 5)
        )
    }

    private fun groupByMonth(tasks: List<Task>): List<MonthGroup> {
        if (tasks.isEmpty()) return emptyList()
        val cal = Calendar.getInstance()
        // Labels are formatted with this Chinese year and month pattern; the grouping key below is
        // built separately.
        val formatter = SimpleDateFormat("yyyy年M月", Locale.CHINESE)

        return tasks
            .sortedByDescending { it.completedAt ?: 0L }
            .groupBy { task ->
                task.completedAt?.let {
                    // Calendar.MONTH counts from zero, so March gives month part 2. The key only
                    // identifies the group; the readable text comes from label.
                    cal.timeInMillis = it
                    "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH)}"
                } ?: "unknown"
            }
            .filterKeys { it != "unknown" }
            .map { (key, tasksInMonth) ->
                val firstTask = tasksInMonth.first()
                // firstTask always has a non-null completedAt here, because the "unknown" group
                // was filtered out. Being the newest task in its month, it gives the month's
                // label.
                cal.timeInMillis = firstTask.completedAt ?: 0L
                MonthGroup(
                    key = key,
                    label = formatter.format(cal.time),
                    tasks = tasksInMonth,
                    count = tasksInMonth.size
                )
            }
    }
}
