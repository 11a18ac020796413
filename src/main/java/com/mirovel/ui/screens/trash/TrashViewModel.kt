/*
 * Keeps a trash screen's state as a StateFlow of deleted tasks plus those tasks grouped by
 * calendar month. Creating the view model starts collecting the repository's deleted-task flow,
 * and each emission replaces both the flat list and the groups in one update. Restore, permanent
 * delete and empty-trash each launch a repository call and change nothing here directly.
 */
package com.mirovel.ui.screens.trash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.mirovel.data.model.Task
import com.mirovel.data.repository.TaskRepository
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class TrashViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(TrashUiState())
    val uiState: StateFlow<TrashUiState> = _uiState.asStateFlow()

    init {
        loadDeletedTasks()
    }

    private fun loadDeletedTasks() {
        viewModelScope.launch {
            taskRepository.deletedTasks.collect { tasks ->
                val groups = groupByMonth(tasks)
                _uiState.update {
                    it.copy(
                        deletedTasks = tasks,
                        monthGroups = groups,
                    )
                }
            }
        }
    }

    private fun groupByMonth(tasks: List<Task>): List<TrashMonthGroup> {
        if (tasks.isEmpty()) return emptyList()

        val calendar = java.util.Calendar.getInstance()
        // One Calendar and formatter serve every task in a single grouping pass, using the
        // device's default time zone.
        val sdf = SimpleDateFormat("yyyy年M月", Locale.CHINESE)

        // Sorting before groupBy keeps that order inside each group, so first() gives the group's
        // latest deletedAt; a null deletedAt counts as zero.
        return tasks
            .sortedByDescending { it.deletedAt ?: 0L }
            .groupBy {
                // Tasks without deletedAt are labelled by createdAt, so the same formatted
                // year-and-month text becomes one group key.
                val ts = it.deletedAt ?: it.createdAt
                calendar.timeInMillis = ts
                sdf.format(calendar.time)
            }
            .map { (monthLabel, monthTasks) ->
                TrashMonthGroup(
                    monthLabel,
                    monthTasks,
                    monthLabel,
                    monthTasks.first().deletedAt
                        ?: monthTasks.first().createdAt,
                )
            }
            .sortedByDescending { it.sortTimestamp }
    }

    fun restoreTask(task: Task) {
        viewModelScope.launch {
            // The trash list only changes once the repository's deletedTasks flow re-emits.
            val restored = task.restore()
            taskRepository.updateTask(restored)
        }
    }

    fun permanentlyDelete(task: Task) {
        viewModelScope.launch {
            taskRepository.deleteTask(task)
        }
    }

    fun emptyTrash() {
        viewModelScope.launch {
            taskRepository.emptyTrash()
        }
    }
}
