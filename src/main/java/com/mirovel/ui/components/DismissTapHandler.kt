/*
 * Pointer handler that turns a tap into a dismiss call unless dragging is flagged.
 */
package com.mirovel.ui.components

import androidx.compose.foundation.gestures.detectTapGestures

/** 内部处理：拖动时不触发关闭 */
private class DismissTapHandler(
    private val isDragging: Boolean,
    private val onDismiss: () -> Unit
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // isDragging is fixed at construction, so a tap is ignored only if the flag was true when
        // this handler was built.
        detectTapGestures(onTap = { if (!isDragging) onDismiss() })
    }
}
