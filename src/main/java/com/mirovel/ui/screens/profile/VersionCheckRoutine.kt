/*
 * Drives the version-check sheet through caller-owned Compose state: after a short pause it clears
 * the tap counter and opens the sheet in checking mode, then reports a fixed message.
 */
package com.mirovel.ui.screens.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runVersionCheck(
    tapCount: MutableIntState,
    showVersionSheet: MutableState<Boolean>,
    isChecking: MutableState<Boolean>,
    checkResult: MutableState<String?>
) {
    delay(400)
    tapCount.intValue = 0
    showVersionSheet.value = true
    isChecking.value = true
    // Clearing the old result stops a previous message from showing during the check.
    checkResult.value = null

    delay(1500) // 模拟检查

    isChecking.value = false
    checkResult.value = "当前已是最新版本"
}
