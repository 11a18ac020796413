package com.mirovel.ui.screens.edit

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 页面退出时的自动保存：
 * - hasInitialized = false 时跳过保存（避免页面刚打开就覆盖）
 * - 内容非空时通过 updateTaskSync 同步保存
 */
class `EditTaskScreenKt$EditTaskScreen$lambda$23$0$$inlined$onDispose$1`(
  viewModel: EditTaskViewModel,
  hasInitializedDelegate: MutableState<Boolean>,
  contentDelegate: MutableState<String>,
  imagePathsDelegate: MutableState<MutableList<String>>,
  selectedDurationDelegate: MutableIntState
) : DisposableEffectResult {
  internal val viewModel: EditTaskViewModel

  internal val hasInitializedDelegate: MutableState<Boolean>

  internal val contentDelegate: MutableState<String>

  internal val imagePathsDelegate: MutableState<MutableList<String>>

  internal val selectedDurationDelegate: MutableIntState

  init {
    this.viewModel = viewModel
    this.hasInitializedDelegate = hasInitializedDelegate
    this.contentDelegate = contentDelegate
    this.imagePathsDelegate = imagePathsDelegate
    this.selectedDurationDelegate = selectedDurationDelegate
  }

  /**
   * Reads the state values current at disposal, not those from when the effect started.
   */
  public override fun dispose() {
    // 页面退出时，同步保存是最后防线
    if (hasInitializedDelegate.value) {
      val onExit: String = contentDelegate.value
      // Blank text skips the save entirely, so an emptied editor never stores an empty task.
      if (onExit.isNotBlank()) {
        // Paths are joined with commas, for example [a.jpg, b.jpg] gives "a.jpg,b.jpg"; an empty
        // list is sent as null.
        viewModel.updateTaskSync(
          onExit.trim(),
          selectedDurationDelegate.intValue,
          if (imagePathsDelegate.value.isNotEmpty())
            imagePathsDelegate.value.joinToString(",")
          else
            null
        )
      }
    }
  }
}
