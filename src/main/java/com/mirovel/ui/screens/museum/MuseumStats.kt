/*
 * Summary figures for the museum screen; every figure defaults to zero.
 */
package com.mirovel.ui.screens.museum

data class MuseumStats(
    val totalCompleted: Int = 0,
    val thisMonthCompleted: Int = 0,
    val longestStreak: Int = 0,
    val earlyCompletionRate: Int = 0
)
