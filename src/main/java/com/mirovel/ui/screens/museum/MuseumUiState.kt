package com.mirovel.ui.screens.museum

import com.mirovel.data.model.Task

// ══════════════════════════════════════════════════════════════
// UI STATE
// ══════════════════════════════════════════════════════════════

data class MuseumUiState(
    val completedTasks:  List<Task>      = emptyList(),
    val stats:           MuseumStats     = MuseumStats(),
    val achievements:    List<Achievement> = emptyList(),
    val monthGroups:     List<MonthGroup> = emptyList(),
)
