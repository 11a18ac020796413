/*
 * Adapts a SoundEffectManager to a Compose disposable result, so disposing the effect calls
 * release on the manager.
 */
package com.mirovel.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** SoundEffectManager 的 DisposableEffectResult */
class SoundEffectDisposable(private val soundManager: SoundEffectManager) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the owning effect is disposed.
        soundManager.release()
    }
}
