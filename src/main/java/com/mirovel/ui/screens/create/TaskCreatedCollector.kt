package com.mirovel.ui.screens.create

import com.mirovel.ui.components.SoundEffectManager

import kotlinx.coroutines.flow.FlowCollector

/** Plays the create sound and notifies the caller each time a task has been created. */
internal class TaskCreatedCollector(
    private val soundEffectManager: SoundEffectManager,
    private val onTaskCreated: () -> Unit
) : FlowCollector<Unit> {
    /**
     * The sound starts before the callback, so it still plays if onTaskCreated navigates away or
     * throws.
     */
    override suspend fun emit(value: Unit) {
        soundEffectManager.playCreateSound()
        onTaskCreated()
    }
}
