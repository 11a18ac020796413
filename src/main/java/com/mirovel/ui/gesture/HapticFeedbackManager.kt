/*
 * Plays short vibration cues for gesture events through the device's default vibrator. The
 * single-pulse cues call vibrate with a fixed duration and amplitude, and the complete and delete
 * cues send multi-step waveforms. Every path uses the same vibrator and does nothing when it is
 * null.
 */
package com.mirovel.ui.gesture

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat

class HapticFeedbackManager(private val context: Context) {
    
    /**
     * Looked up once, on first use, and then reused; it is null when the system offers no
     * vibrator.
     */
    private val vibrator: Vibrator? by lazy {
        // On API 31 and above the vibrator comes from VibratorManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = ContextCompat.getSystemService(context, VibratorManager::class.java)
            vibratorManager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
    
    /**
     * 长按时轻触反馈
     */
    fun vibrateOnLongPress() {
        vibrate(30, 80)
    }
    
    /**
     * 滑动达到阈值时的反馈
     */
    fun vibrateOnThresholdReached() {
        vibrate(20, 120)
    }
    
    /**
     * 手势操作确认时的反馈
     */
    fun vibrateOnActionConfirmed() {
        vibrate(50, 180)
    }
    
    /**
     * 完成操作反馈（双脉冲）
     */
    fun vibrateOnComplete() {
        // Timings alternate between off and on: 30 ms at 200, a 50 ms pause, then 30 ms at 200. A
        // repeat index of -1 plays it once.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 30, 50, 30),
                intArrayOf(0, 200, 0, 200),
                -1
            )
        )
    }
    
    /**
     * 删除操作反馈（三段递增脉冲）
     */
    fun vibrateOnDelete() {
        // Three pulses of 20, 40 and 60 ms at amplitudes 100, 150 and 200, split by 10 ms gaps.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 20, 10, 40, 10, 60),
                intArrayOf(0, 100, 0, 150, 0, 200),
                -1
            )
        )
    }
    
    /**
     * 重置操作反馈
     */
    fun vibrateOnReset() {
        vibrate(40, 150)
    }
    
    /**
     * 基础震动方法
     * @param duration 震动时长 (ms)
     * @param amplitude 震动强度 (1-255)
     */
    fun vibrate(duration: Long = 30, amplitude: Int = 100) {
        // The clamp turns 0 into 1 and 300 into 255, the range that createOneShot accepts.
        vibrator?.vibrate(
            VibrationEffect.createOneShot(
                duration,
                amplitude.coerceIn(1, 255)
            )
        )
    }
    
    /**
     * 检查设备是否支持震动
     */
    fun hasVibrator(): Boolean {
        return vibrator?.hasVibrator() == true
    }
}
