package com.mirovel.ui.gesture

/**
 * NONE covers both a too-short swipe and a too-diagonal one.
 */
enum class SwipeDirection {
    UP,      // 上滑
    DOWN,    // 下滑
    LEFT,    // 左滑
    RIGHT,   // 右滑
    NONE     // 无方向
}
