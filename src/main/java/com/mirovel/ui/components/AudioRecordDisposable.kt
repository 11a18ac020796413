/*
 * Adapts an AudioRecordManager to a Compose disposable result, so disposing the effect releases
 * the recorder.
 */
package com.mirovel.ui.components

import androidx.compose.runtime.DisposableEffectResult

import com.mirovel.data.remote.asr.AudioRecordManager

/** AudioRecordManager 的 DisposableEffectResult，释放录音资源 */
class AudioRecordDisposable(private val audioRecordManager: AudioRecordManager) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        audioRecordManager.release()
    }
}
