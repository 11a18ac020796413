/*
 * Turns a held press into a hold-to-reset gesture: after 200 ms a job in scope vibrates and
 * animates resetProgress to 1 over 800 ms, then calls onReset and snaps progress to 0. Releasing
 * cancels that job and eases progress back to 0 over 300 ms; a tap calls onClick.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mirovel.ui.gesture.HapticFeedbackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 按压/点击处理器
 * 处理长按开始计时 + 重置进度动画 + 点击回调
 */
class PressTapHandler(
    private val scope: CoroutineScope,
    private val hapticManager: HapticFeedbackManager,
    private val resetProgress: Animatable<Float, AnimationVector1D>,
    private val onReset: () -> Unit,
    private val onClick: () -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Passing an onLongPress, even an empty one, makes a long hold count as a long press, so
        // onTap does not fire after it.
        detectTapGestures(
            onLongPress = { },
            onPress = {
                val job = scope.launch {
                    // 200ms后开始显示进度动画
                    delay(200)
                    // A hold needs about 200 + 800 = 1000 ms before onReset runs; an earlier
                    // release cancels this job during the delay or the animation.
                    hapticManager.vibrate()
                    resetProgress.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(durationMillis = 800, easing = LinearEasing)
                    )
                    hapticManager.vibrateOnLongPress()
                    onReset()
                    resetProgress.snapTo(0f)
                }
                val released = tryAwaitRelease()
                // 无论是否正常松开，都取消计时并回退进度
                if (released || !released) {
                    // Cancelling first keeps onReset from firing after release; the 300 ms return
                    // animation then takes over resetProgress from any running animation.
                    job.cancel()
                    scope.launch {
                        resetProgress.animateTo(0f, animationSpec = tween(300))
                    }
                }
            },
            onTap = { onClick() }
        )
    }
}
