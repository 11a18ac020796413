/*
 * Turns horizontal drags on a segmented track into duration choices. The drag offset lives in
 * dragOffsetState and is kept between 0 and the track width. The offset is rounded to a segment
 * index, which picks a value from sliderOptions or, past its end, the value in customDaysState.
 * isDraggingState is true only from drag start until end or cancel.
 */
package com.mirovel.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

internal class TimeSliderCompactDragHandler(
    private val isDraggingState: MutableState<Boolean>,
    private val segmentWidth: Float,
    private val totalOptions: Int,
    private val sliderOptions: List<Int>,
    private val onDurationChanged: (Int) -> Unit,
    private val dragOffsetState: MutableFloatState,
    private val customDaysState: MutableIntState,
    private val selectedIndex: Int,
    private val trackWidthState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // An index is the offset plus half a segment, divided by segmentWidth and truncated, so
        // the nearest segment wins: with width 100, offset 149 gives 1 and 151 gives 2. The index
        // is then kept in 0 to totalOptions minus 1, and a zero width gives 0.
        detectHorizontalDragGestures(
            onDragStart = {
                isDraggingState.value = true
            },
            onDragEnd = {
                isDraggingState.value = false
                // Snap to the nearest segment
                val nearestIndex = if (segmentWidth > 0f) {
                    ((dragOffsetState.floatValue + segmentWidth / 2) / segmentWidth).toInt()
                        .coerceIn(0, totalOptions - 1)
                } else 0
                dragOffsetState.floatValue = nearestIndex * segmentWidth
                if (nearestIndex < sliderOptions.size) {
                    // On release the offset is first snapped to the chosen segment's start, then
                    // its value is reported.
                    onDurationChanged(sliderOptions[nearestIndex])
                } else {
                    // Indices at or beyond sliderOptions.size stand for the custom slot and report
                    // customDaysState.
                    onDurationChanged(customDaysState.intValue)
                }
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
                } else 0

                if (currentIndex != selectedIndex) {
                    // selectedIndex is fixed when the handler is built, so every drag event whose
                    // index differs from it reports a value again.
                    if (currentIndex < sliderOptions.size) {
                        onDurationChanged(sliderOptions[currentIndex])
                    } else {
                        onDurationChanged(customDaysState.intValue)
                    }
                }
            },
        )
    }
}
