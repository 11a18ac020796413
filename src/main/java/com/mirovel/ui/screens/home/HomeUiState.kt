/*
 * Home screen state; the defaults mean loading, with no tasks, no error and the ALL filter.
 */
package com.mirovel.ui.screens.home

import com.mirovel.data.model.Task

data class HomeUiState(
    val tasks: List<Task> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val selectedFilter: TaskFilter = TaskFilter.ALL
)
