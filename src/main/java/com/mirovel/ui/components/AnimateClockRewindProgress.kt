/*
 * Animates a clock-rewind progress value from 0 to 1 over 800 ms and pushes each frame's value
 * into the caller's float state.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

/** 时钟倒拨过程动画 */
private suspend fun animateClockRewindProgress(animatedProgress: androidx.compose.runtime.MutableFloatState) {
    // Suspends until the tween finishes, so the caller resumes only after progress reaches 1.
    animate(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    ) { value, _ ->
        animatedProgress.floatValue = value
    }
}
