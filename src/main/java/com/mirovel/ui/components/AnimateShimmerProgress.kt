/*
 * Drives the caller's shimmer value to 1.3 over 800 ms with fast-out-slow-in easing, suspending
 * until the tween completes.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateShimmerProgress(
    shimmerProgress: Animatable<Float, AnimationVector1D>
) {
    shimmerProgress.animateTo(
        1.3f,
        animationSpec = tween(
            durationMillis = 800,
            easing = FastOutSlowInEasing
        )
    )
}
