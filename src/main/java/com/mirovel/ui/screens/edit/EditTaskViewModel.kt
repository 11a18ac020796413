/*
 * Backs a task edit screen: it loads one task by the id in the saved navigation arguments, exposes
 * it with loading, saving and error state as flows, and writes edits back through the repository.
 * Loading starts from init, and both update methods do nothing until a task has loaded. Both
 * update paths build the same copied task, but only updateTask reports progress and success.
 */
package com.mirovel.ui.screens.edit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.model.Task
import com.mirovel.data.repository.TaskRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class EditTaskViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Falls back to an empty id when the key is missing, and the lookup still runs with it.
     */
    private val taskId: String = savedStateHandle.get<String>("taskId") ?: ""

    private val _task = MutableStateFlow<Task?>(null)
    val task: StateFlow<Task?> = _task.asStateFlow()

    /**
     * Starts true so the screen shows loading before the launched load coroutine first runs.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * Has no replay or buffer, so a save signal emitted while nothing collects is lost rather than
     * delivered later.
     */
    private val _taskSaved = MutableSharedFlow<Unit>()
    val taskSaved: SharedFlow<Unit> = _taskSaved.asSharedFlow()

    /**
     * Stays set until clearError is called, because a later successful load or save does not reset
     * it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadTask()
    }

    private fun loadTask() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val loadedTask = taskRepository.getTaskById(taskId)
                _task.value = loadedTask
                // A missing task is stored as null and reported as an error rather than thrown.
                if (loadedTask == null) {
                    _error.value = "念头不存在"
                }
            } catch (e: Exception) {
                _error.value = "加载失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateTask(content: String, durationDays: Int, attachmentPath: String? = null) {
        // Works on this snapshot of the loaded task, so a call made before loading finishes is
        // ignored.
        val currentTask = _task.value ?: return

        viewModelScope.launch {
            _isSaving.value = true
            try {
                // The deadline is recomputed from the creation time only when the duration changed
                val newDeadlineAt = if (durationDays != currentTask.durationDays) {
                    // toLong comes before the multiplication so the product is a Long: 30 days is
                    // 2,592,000,000 ms, which would overflow Int (25 days already does), while 3
                    // days adds 259,200,000 ms to createdAt.
                    currentTask.createdAt + durationDays.toLong() * 24 * 60 * 60 * 1000
                } else {
                    currentTask.deadlineAt
                }

                // Leaving out attachmentPath stores null, which replaces any existing attachment.
                val updatedTask = currentTask.copy(
                    content = content,
                    durationDays = durationDays,
                    deadlineAt = newDeadlineAt,
                    attachmentPath = attachmentPath
                )

                taskRepository.updateTask(updatedTask)
                // The task state changes only after the repository call succeeds, so a failed save
                // keeps the previous task, and the saved signal comes next so collectors see the
                // new task.
                _task.value = updatedTask
                _taskSaved.emit(Unit)
            } catch (e: Exception) {
                _error.value = "保存失败: ${e.message}"
            } finally {
                _isSaving.value = false
            }
        }
    }

    /**
     * Same update as updateTask, but isSaving and taskSaved are left untouched. It still runs
     * asynchronously from viewModelScope, but NonCancellable, so the save that leaving the screen
     * starts is not cut short when this ViewModel is cleared.
     */
    fun updateTaskSync(content: String, durationDays: Int, attachmentPath: String? = null) {
        val currentTask = _task.value ?: return
        viewModelScope.launch(NonCancellable) {
            try {
                val newDeadlineAt = if (durationDays != currentTask.durationDays) {
                    currentTask.createdAt + durationDays.toLong() * 24 * 60 * 60 * 1000
                } else {
                    currentTask.deadlineAt
                }
                val updatedTask = currentTask.copy(
                    content = content,
                    durationDays = durationDays,
                    deadlineAt = newDeadlineAt,
                    attachmentPath = attachmentPath
                )
                taskRepository.updateTask(updatedTask)
                _task.value = updatedTask
            } catch (_: Exception) {
                // Silent save: failures are ignored
            }
        }
    }

    fun clearError() {
        _error.value = null
    }
}
