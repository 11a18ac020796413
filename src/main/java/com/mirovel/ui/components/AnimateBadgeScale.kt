/*
 * Plays a two-stage spring on the caller's scale value: it first bounces up to 1.5, then settles
 * back to 1.1 and stays there. The call suspends until both stages end.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateBadgeScale(
    badgeScale: Animatable<Float, AnimationVector1D>
) {
    badgeScale.animateTo(
        1.5f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        )
    )
    // Starts only after the first spring finishes. Damping 0.4 is bouncier than the first stage's,
    // so the return to 1.1 can oscillate.
    badgeScale.animateTo(
        1.1f,
        animationSpec = spring(
            dampingRatio = 0.4f,
            stiffness = Spring.StiffnessVeryLow
        )
    )
    // 保持 1.1f
}
