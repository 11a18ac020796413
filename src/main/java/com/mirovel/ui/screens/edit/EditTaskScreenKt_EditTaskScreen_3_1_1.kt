package com.mirovel.ui.screens.edit

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到任务更新事件时回调 onTaskUpdated
 */
internal class `EditTaskScreenKt$EditTaskScreen$3$1$1`(
  function: () -> Unit
) : FlowCollector<Unit> {
  val onTaskUpdated: () -> Unit = function

  /**
   * The Unit value carries nothing; each emission runs onTaskUpdated once.
   */
  override suspend fun emit(value: Unit) {
    onTaskUpdated.invoke()
  }
}
