package com.mirovel.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Holds one confetti piece's launch angle, speed, size, color, rectangle flag and drift.
 */
internal data class ConfettiParticle(val angle: Float, val speed: Float, val size: Float, val color: Color, val isRect: Boolean, val drift: Float)
