/*
 * Releases the recorder by calling AudioRecordManager.release() when the Compose effect that
 * returned this object is disposed.
 */
package com.mirovel.ui.screens.edit

import androidx.compose.runtime.DisposableEffectResult
import com.mirovel.data.remote.asr.AudioRecordManager

class AudioRecordReleaser(
  private val audioRecordManager: AudioRecordManager
) : DisposableEffectResult {
  /**
   * Frees the recorder whenever this effect leaves composition, including screen exit.
   */
  override fun dispose() {
    audioRecordManager.release()
  }
}
