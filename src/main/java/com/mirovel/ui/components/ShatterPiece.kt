package com.mirovel.ui.components

import androidx.compose.ui.graphics.Color

/** 碎片数据 */
internal data class ShatterPiece(
    val id: Int,
    val color: Color,
    val offsetX: Float,
    val offsetY: Float,
    val velocityX: Float,
    val velocityY: Float,
    val rotation: Float,
    val rotationSpeed: Float,
    val width: Float,
    val height: Float
)
