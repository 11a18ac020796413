package com.mirovel.ui.clipboard

/**
 * Clipboard content data class.
 */
data class ClipboardContent(
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
