/*
 * Trash screen state holding deleted tasks and their month groups.
 */
package com.mirovel.ui.screens.trash

import com.mirovel.data.model.Task

data class TrashUiState(
    val deletedTasks: List<Task> = emptyList(),
    val monthGroups: List<TrashMonthGroup> = emptyList(),
)
