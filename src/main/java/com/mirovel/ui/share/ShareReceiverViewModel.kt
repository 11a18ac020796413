/*
 * Turns shared content into a new thought. createTask copies any shared image URIs into app
 * storage on the IO dispatcher, stores the thought through TaskRepository with the copied paths,
 * and then signals taskCreated. The copy must finish before the repository call, because the
 * thought stores only the internal paths.
 */
package com.mirovel.ui.share

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.repository.TaskRepository
import com.mirovel.util.ImageUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分享接收页的状态：把分享来的内容创建为念头
 */
@HiltViewModel
class ShareReceiverViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * This flow has no replay, so only collectors already subscribed when the thought is saved
     * receive the signal.
     */
    private val _taskCreated = MutableSharedFlow<Unit>()
    val taskCreated: SharedFlow<Unit> = _taskCreated.asSharedFlow()

    /**
     * 创建念头
     * @param content 念头内容
     * @param duration 天数
     * @param attachmentPaths 逗号分隔的图片 URI（可选），先复制到应用内部存储
     */
    fun createTask(content: String, duration: Int, attachmentPaths: String?) {
        viewModelScope.launch {
            // The shared URIs are readable only while this app holds the grant, so they are copied
            // into internal storage before the thought keeps them.
            val internalPaths = if (attachmentPaths != null) {
                withContext(Dispatchers.IO) {
                    // Returns null when none of the URIs could be opened; the thought is then
                    // created without attachments.
                    ImageUtils.copyImageToInternalStorage(context, attachmentPaths)
                }
            } else null
            taskRepository.createTask(content, duration, internalPaths)
            // The signal is emitted only after the repository call returns, so a collector can
            // react knowing the save was attempted first.
            _taskCreated.emit(Unit)
        }
    }
}
