/*
 * Sorts each touch into a tap or a hold by racing the release against a timeout. A tap leads to
 * navigation and a hold drives recording, each with its own haptic cue. The loop then waits for
 * the next touch.
 */
package com.mirovel.ui.screens.home

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.mirovel.data.remote.asr.AudioRecordManager

/**
 * All pointers must lift within this many milliseconds for the touch to count as a tap; a release
 * after 400 ms counts as a hold.
 */
private const val VOICE_GESTURE_TIMEOUT_MS = 400L

// A quick tap opens the create screen; holding longer records voice until release.
internal suspend fun AwaitPointerEventScope.handleVoiceGesture(
    hapticFeedback: HapticFeedback,
    onNavigateToCreate: () -> Unit,
    audioRecordManager: AudioRecordManager,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showVoiceOverlay: MutableState<Boolean>,
) {
    while (true) {
        // Downs already consumed by other handlers still start a gesture here.
        awaitFirstDown(requireUnconsumed = false)
        // Gives null when the window ends before release, and null selects the hold branch.
        val result = withTimeoutOrNull(VOICE_GESTURE_TIMEOUT_MS) { awaitTap() }
        if (result == "tap") {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onNavigateToCreate()
        } else {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            if (audioRecordManager.hasPermission()) {
                showVoiceOverlay.value = true
                audioRecordManager.startRecording()
            } else {
                // Without permission, nothing records and the overlay stays hidden, but the loop
                // below still waits for every pointer to lift.
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.all { !it.pressed }) {
                    event.changes.forEach { it.consume() }
                    break
                }
            }
            audioRecordManager.stopRecording()
        }
    }
}
