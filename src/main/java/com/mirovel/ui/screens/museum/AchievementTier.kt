/*
 * Three achievement tiers, each carrying a short display label.
 */
package com.mirovel.ui.screens.museum

enum class AchievementTier(val label: String) {
    BRONZE("铜"),
    SILVER("银"),
    GOLD("金")
}
