package com.mirovel.ui.screens.edit

import androidx.compose.runtime.DisposableEffectResult
import com.mirovel.data.remote.asr.AudioRecordManager

class `EditTaskScreenKt$EditTaskScreen$lambda$31$0$$inlined$onDispose$1`(
  audioRecordManager: AudioRecordManager
) : DisposableEffectResult {
  internal val audioRecordManager: AudioRecordManager = audioRecordManager

  /**
   * Frees the recorder whenever this effect leaves composition, including screen exit.
   */
  public override fun dispose() {
    this.audioRecordManager.release()
  }
}
