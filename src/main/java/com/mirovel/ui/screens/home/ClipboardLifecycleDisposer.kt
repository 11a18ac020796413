/*
 * Removes a lifecycle observer from the clipboard lifecycle owner when the Compose effect that
 * returned this result is disposed, so the observer gets no further events.
 */
package com.mirovel.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ClipboardLifecycleDisposer(
    private val clipboardLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        clipboardLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
