/*
 * Holds one unlock flag, false at start, set by unlock and cleared by lock; readers collect the
 * read-only unlocked flow to see changes.
 */
package com.mirovel.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Global mutable flag shared across the app.
 */
object TimeTravelState {
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked

    fun unlock() { _unlocked.value = true }
    fun lock() { _unlocked.value = false }
}
