/*
 * Immutable profile screen snapshot; defaults mean zero counts, notifications on, only the 80%
 * reminder on, and no avatar or username.
 */
package com.mirovel.ui.screens.profile

data class ProfileUiState(
    val activeCount: Int = 0,
    val completedCount: Int = 0,
    val deletedCount: Int = 0,
    val notificationEnabled: Boolean = true,
    val hasNotificationPermission: Boolean = false,
    val reminder50PercentEnabled: Boolean = false,
    val reminder80PercentEnabled: Boolean = true,
    val avatarPath: String? = null,
    val username: String? = null
)
