/*
 * Wraps the voice gesture routine as a pointer input handler. Its stored feedback, navigation
 * callback, recorder, permission launcher and overlay state pass through unchanged.
 */
package com.mirovel.ui.screens.home

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mirovel.data.remote.asr.AudioRecordManager

internal class VoiceGestureHandler(
    private val hapticFeedback: HapticFeedback,
    private val onNavigateToCreate: () -> Unit,
    private val audioRecordManager: AudioRecordManager,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showVoiceOverlay: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Opens one pointer event scope for the whole life of this input coroutine, because the
     * gesture loop never returns on its own.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            handleVoiceGesture(
                hapticFeedback = hapticFeedback,
                onNavigateToCreate = onNavigateToCreate,
                audioRecordManager = audioRecordManager,
                micPermissionLauncher = micPermissionLauncher,
                showVoiceOverlay = showVoiceOverlay
            )
        }
    }
}
