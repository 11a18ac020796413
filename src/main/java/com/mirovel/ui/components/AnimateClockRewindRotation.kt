/*
 * Turns a rotation angle from 0 to -720 degrees over 800 ms and stores each frame's angle in the
 * given float state.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

/** 时钟倒拨旋转动画 */
private suspend fun animateClockRewindRotation(rotation: androidx.compose.runtime.MutableFloatState) {
    // Uses the same 800 ms as the progress and ring animations, so all three end together when run
    // concurrently.
    animate(
        initialValue = 0f,
        targetValue = -720f, // 逆时针旋转两圈
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    ) { value, _ ->
        rotation.floatValue = value
    }
}
