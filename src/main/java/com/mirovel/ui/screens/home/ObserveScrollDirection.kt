/*
 * Streams the grid's first visible index and scroll offset into a collector that switches the
 * floating button's visibility. It suspends until the calling coroutine is cancelled.
 */
package com.mirovel.ui.screens.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

internal suspend fun observeScrollDirection(
    gridState: LazyStaggeredGridState,
    fabVisible: MutableState<Boolean>,
) {
    // Both refs start at the current position, so the first emission compares equal and leaves the
    // button shown.
    val previousIndex = Ref.IntRef().also {
        it.element = gridState.firstVisibleItemIndex
    }
    val previousOffset = Ref.IntRef().also {
        it.element = gridState.firstVisibleItemScrollOffset
    }
    snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
        .collect(
            ScrollDirectionCollector(
            previousIndex,
            previousOffset,
            fabVisible
        )
        )
}
