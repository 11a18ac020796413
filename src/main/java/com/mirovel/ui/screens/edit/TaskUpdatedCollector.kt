/*
 * Turns each Unit emission of a flow into one call of the given callback; EditTaskScreen collects
 * taskSaved with it.
 */
package com.mirovel.ui.screens.edit

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到任务更新事件时回调 onTaskUpdated
 */
internal class TaskUpdatedCollector(
  private val onTaskUpdated: () -> Unit
) : FlowCollector<Unit> {
  /**
   * The Unit value carries nothing; each emission runs onTaskUpdated once.
   */
  override suspend fun emit(value: Unit) {
    onTaskUpdated()
  }
}
