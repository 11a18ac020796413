/*
 * Releases the given audio recording manager when Compose disposes the effect that returned this
 * result.
 */
package com.mirovel.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult
import com.mirovel.data.remote.asr.AudioRecordManager

class AudioRecordDisposer(
    private val audioRecordManager: AudioRecordManager,
) : DisposableEffectResult {
    override fun dispose() {
        audioRecordManager.release()
    }
}
