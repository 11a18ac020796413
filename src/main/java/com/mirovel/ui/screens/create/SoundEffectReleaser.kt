/*
 * Serves as a DisposableEffect result, so leaving composition calls release on the wrapped
 * SoundEffectManager.
 */
package com.mirovel.ui.screens.create

import androidx.compose.runtime.DisposableEffectResult

import com.mirovel.ui.components.SoundEffectManager

class SoundEffectReleaser(private val soundEffectManager: SoundEffectManager) : DisposableEffectResult {
    override fun dispose() {
        soundEffectManager.release()
    }
}
