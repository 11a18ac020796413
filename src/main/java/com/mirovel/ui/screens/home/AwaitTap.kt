package com.mirovel.ui.screens.home

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits until every pointer is released, consuming the release event.
internal suspend fun AwaitPointerEventScope.awaitTap(): String {
    // Movement while pressed is ignored. This returns only when an event arrives with no pointer
    // still down.
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.all { !it.pressed }) {
            event.changes.forEach { it.consume() }
            return "tap"
        }
    }
}
