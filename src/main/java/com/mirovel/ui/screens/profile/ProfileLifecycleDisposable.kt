/*
 * Cleanup handle returned from a DisposableEffect that added a lifecycle observer.
 */
package com.mirovel.ui.screens.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ProfileLifecycleDisposable(
    private val profileLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, so the observer stops
        // receiving lifecycle events.
        profileLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
