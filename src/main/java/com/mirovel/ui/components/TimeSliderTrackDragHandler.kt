/*
 * Uses the same drag logic as the compact handler but reports bare segment indices through
 * onIndexChanged instead of mapped durations. Drags move dragOffsetState within 0 to the track
 * width, and the offset rounds to the nearest segment. On release the offset snaps to that
 * segment's start.
 */
package com.mirovel.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

internal class TimeSliderTrackDragHandler(
    private val isDraggingState: MutableState<Boolean>,
    private val segmentWidth: Float,
    private val totalOptions: Int,
    private val onIndexChanged: (Int) -> Unit,
    private val dragOffsetState: MutableFloatState,
    private val selectedIndex: Int,
    private val trackWidthState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Cancel only clears isDraggingState and leaves the offset where the drag stopped, without
        // snapping or reporting.
        detectHorizontalDragGestures(
            onDragStart = {
                isDraggingState.value = true
            },
            onDragEnd = {
                isDraggingState.value = false
                // Snap to the nearest segment
                val nearest = if (segmentWidth > 0f) {
                    ((dragOffsetState.floatValue + segmentWidth / 2) / segmentWidth).toInt()
                        .coerceIn(0, totalOptions - 1)
                } else {
                    // Without a positive segmentWidth the division means nothing, so the first
                    // segment is chosen.
                    0
                }
                dragOffsetState.floatValue = nearest * segmentWidth
                onIndexChanged(nearest)
            },
            onDragCancel = {
                isDraggingState.value = false
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragOffsetState.floatValue =
                    (dragOffsetState.floatValue + dragAmount).coerceIn(0f, trackWidthState.floatValue)
                val currentIndex = if (segmentWidth > 0f) {
                    ((dragOffsetState.floatValue + segmentWidth / 2) / segmentWidth).toInt()
                        .coerceIn(0, totalOptions - 1)
                } else {
                    // The result is limited to 0 through totalOptions minus 1, so overshoot at the
                    // right edge still maps to the last segment.
                    0
                }
                if (currentIndex != selectedIndex) onIndexChanged(currentIndex)
            },
        )
    }
}
