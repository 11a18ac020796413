/*
 * Turns a drag offset into a swipe direction and a 0–1 progress value for animation. A direction
 * is reported only when one axis reaches the threshold and also beats the other axis by a factor
 * of 1/0.7 (about 1.43); anything in between gives NONE.
 */
package com.mirovel.ui.gesture

import kotlin.math.abs

/**
 * 根据滑动的 offsetX 和 offsetY 来执行判断方向
 */
fun detectSwipeDirection(
    offsetX: Float,
    offsetY: Float,
    threshold: Float
): SwipeDirection {
    val absX = abs(offsetX)
    val absY = abs(offsetY)
    
    // 双向都未达到阈值，不触发手势
    if (absX < threshold && absY < threshold) {
        return SwipeDirection.NONE
    }
    
    // 防误判机制：确保主方向明显大于次方向
    val directionRatio = 0.7f
    
    // 水平手势
    if (absX > 1f / directionRatio * absY) {
        return if (offsetX > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
    }
    
    // 垂直手势
    if (absY > 1f / directionRatio * absX) {
        return if (offsetY > 0) SwipeDirection.DOWN else SwipeDirection.UP
    }
    
    return SwipeDirection.NONE
}

/**
 * 计算手势进度 (用于动画)
 * @return 0-1的值
 */
fun calculateSwipeProgress(offset: Float, threshold: Float): Float {
    // The sign is dropped and the result capped at 1. An offset of -150 with threshold 100 gives
    // 1.
    return (abs(offset) / threshold).coerceIn(0f, 1f)
}
