/*
 * Saves the edit screen's current text, duration and image list through
 * EditTaskViewModel.updateTaskSync when its Compose effect is disposed. It reads the state holders
 * it shares with EditTaskScreen at that moment.
 */
package com.mirovel.ui.screens.edit

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 页面退出时的自动保存：
 * - hasInitialized = false 时跳过保存（避免页面刚打开就覆盖）
 * - 内容非空时通过 updateTaskSync 同步保存
 */
class SaveOnExit(
  internal val viewModel: EditTaskViewModel,
  internal val hasInitializedState: MutableState<Boolean>,
  internal val contentState: MutableState<String>,
  internal val imagePathsState: MutableState<MutableList<String>>,
  internal val selectedDurationState: MutableIntState
) : DisposableEffectResult {
  /**
   * Reads the state values current at disposal, not those from when the effect started.
   */
  override fun dispose() {
    // 页面退出时，同步保存是最后防线
    if (hasInitializedState.value) {
      // For example, "  " skips the save, while " note " is sent as "note" with the slider's
      // current value.
      val content: String = contentState.value
      // Blank text skips the save entirely, so an emptied editor never stores an empty task.
      if (content.isNotBlank()) {
        // Paths are joined with commas, for example [a.jpg, b.jpg] gives "a.jpg,b.jpg"; an empty
        // list is sent as null.
        viewModel.updateTaskSync(
          content.trim(),
          selectedDurationState.intValue,
          if (imagePathsState.value.isNotEmpty())
            imagePathsState.value.joinToString(",")
          else
            null
        )
      }
    }
  }
}
