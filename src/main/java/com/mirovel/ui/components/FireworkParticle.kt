package com.mirovel.ui.components

import androidx.compose.ui.graphics.Color

/** 烟花粒子数据 */
internal data class FireworkParticle(
    val id: Int,
    val color: Color,
    val angle: Float,
    val speed: Float,
    val size: Float,
    val decay: Float
)
