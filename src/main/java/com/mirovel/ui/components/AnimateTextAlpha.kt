/*
 * Fades the caller's alpha value to fully opaque over a 500 ms tween, suspending until done.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateTextAlpha(
    textAlpha: Animatable<Float, AnimationVector1D>
) {
    textAlpha.animateTo(1f, tween(500))
}
