/*
 * Grows a ring scale from 1 to 3 over 800 ms and writes each frame into the given float state.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

/** 时钟倒拨光环扩散动画 */
private suspend fun animateClockRewindRingScale(ringScale: androidx.compose.runtime.MutableFloatState) {
    // FastOutLinearIn starts slowly and speeds up, so the ring spreads fastest as it nears 3.
    animate(
        initialValue = 1f,
        targetValue = 3f,
        animationSpec = tween(durationMillis = 800, easing = FastOutLinearInEasing)
    ) { value, _ ->
        ringScale.floatValue = value
    }
}
