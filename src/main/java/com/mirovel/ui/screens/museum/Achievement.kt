/*
 * Describes one achievement: its colors for light and dark themes, its tier, and its progress
 * toward a target.
 */
package com.mirovel.ui.screens.museum

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class Achievement(
    val id: String,
    val name: String,
    val description: String,
    val icon: ImageVector,
    val colorLight: Color,
    val colorDark: Color,
    val tier: AchievementTier,
    val currentValue: Int,
    val targetValue: Int,
    val isUnlocked: Boolean
) {
    /**
     * Divides the current value by the target and clamps the result to 0..1; for example, 3 of 5
     * gives 0.6 and 7 of 5 gives 1.0.
     */
    val progress: Float get() = (currentValue.toFloat() / targetValue).coerceIn(0f, 1f)
}
