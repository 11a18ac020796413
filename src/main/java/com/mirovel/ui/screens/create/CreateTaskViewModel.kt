package com.mirovel.ui.screens.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.repository.TaskRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * UI 状态：创建任务页面的状态管理
 */
@HiltViewModel
class CreateTaskViewModel @Inject constructor(
    private val taskRepository: TaskRepository
) : ViewModel() {

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    /** The last save's failure, shown on the screen; cleared when the next save starts. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * No replay and no buffer, so emit suspends until collectors take the event, and an event sent
     * while nothing collects is lost.
     */
    private val _taskCreated = MutableSharedFlow<Unit>()
    val taskCreated: SharedFlow<Unit> = _taskCreated.asSharedFlow()

    /**
     * 创建新任务
     * @param content 任务正文内容
     * @param durationDays 截止天数
     * @param attachmentPath 图片路径（可选）
     */
    fun createTask(content: String, durationDays: Int, attachmentPath: String? = null) {
        viewModelScope.launch {
            _isCreating.value = true
            _error.value = null
            try {
                taskRepository.createTask(content, durationDays, attachmentPath)
                // Reached only when createTask returns normally; a thrown error skips this event.
                _taskCreated.emit(Unit)
            } catch (e: Exception) {
                // The screen stays open with its text, so the user can save again.
                _error.value = "创建念头失败: ${e.message}"
            } finally {
                // In finally so the flag resets even on failure or cancellation.
                _isCreating.value = false
            }
        }
    }
}
