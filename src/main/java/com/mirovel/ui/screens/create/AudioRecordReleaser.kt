/*
 * Serves as a DisposableEffect result, so leaving composition calls release on the wrapped
 * AudioRecordManager.
 */
package com.mirovel.ui.screens.create

import androidx.compose.runtime.DisposableEffectResult

import com.mirovel.data.remote.asr.AudioRecordManager

class AudioRecordReleaser(private val audioRecordManager: AudioRecordManager) : DisposableEffectResult {
    override fun dispose() {
        audioRecordManager.release()
    }
}
