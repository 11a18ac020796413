/*
 * Compares each scroll position with the last one kept in the shared refs. It hides the button
 * only when the grid moved toward later items.
 */
package com.mirovel.ui.screens.home

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollDirectionCollector(
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
    private val fabVisible: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // Example: going from (3, 40) to (3, 60) hides the button, and going from (3, 40) to (2,
        // 90) shows it.
        val isUp = index > previousIndex.element ||
            (index == previousIndex.element && offset > previousOffset.element)
        fabVisible.value = !isUp
        previousIndex.element = index
        previousOffset.element = offset
    }
}
