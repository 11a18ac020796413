/*
 * Shows tasks as swipeable cards in a two-column staggered grid, with each urgent task that has
 * not yet expired placed first and spanning both columns. Ordering, span and each card's
 * full-width flag all use the same urgency test against the time from LocalSimulatedTime. One
 * sound manager plays a sound before each complete, delete or reset callback and is released when
 * the grid leaves composition.
 */
package com.mirovel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mirovel.data.model.Task

@Composable
fun TaskStaggeredGrid(
    tasks: List<Task>,
    modifier: Modifier = Modifier,
    gridState: LazyStaggeredGridState = rememberLazyStaggeredGridState(),
    onTaskClick: (Task) -> Unit = {},
    onTaskComplete: (Task) -> Unit = {},
    onTaskDelete: (Task) -> Unit = {},
    onTaskReset: (Task) -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(16.dp)
) {
    val context = LocalContext.current
    // remember keeps a single SoundEffectManager across recompositions, so sounds are not tied to
    // a freshly built manager each time.
    val soundManager = remember { SoundEffectManager(context) }
    val currentTime = LocalSimulatedTime.current

    // Keyed on Unit, so release runs once, when the grid leaves composition, not when tasks or
    // time change.
    DisposableEffect(Unit) {
        onDispose {
            soundManager.release()
        }
    }

    // Urgent, not yet expired tasks come first; the rest keep their order
    val sortedTasks = remember(tasks, currentTime) {
        // The two filters are exact complements, so each task lands in exactly one list: for [A
        // normal, B urgent, C urgent but expired] the result is [B, A, C].
        val urgent = tasks.filter { it.isUrgent(currentTime) && !it.isExpired(currentTime) }
        val nonUrgent = tasks.filter { !it.isUrgent(currentTime) || it.isExpired(currentTime) }
        urgent + nonUrgent
    }

    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = modifier.fillMaxSize(),
        state = gridState,
        contentPadding = contentPadding,
        verticalItemSpacing = 20.dp,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        items(
            count = sortedTasks.size,
            key = { sortedTasks[it].id },
            span = { index ->
                val task = sortedTasks[index]
                when {
                    // This test must match the one used for sorting and for isFullWidth, or a card
                    // drawn full-width would sit in a single lane.
                    task.isUrgent(currentTime) && !task.isExpired(currentTime) -> StaggeredGridItemSpan.FullLine
                    else -> StaggeredGridItemSpan.SingleLane
                }
            }
        ) { index ->
            val task = sortedTasks[index]
            SwipeableTaskCard(
                task = task,
                isFullWidth = task.isUrgent(currentTime) && !task.isExpired(currentTime),
                onComplete = {
                    soundManager.playCompleteSound()
                    onTaskComplete(task)
                },
                onDelete = {
                    soundManager.playDeleteSound()
                    onTaskDelete(task)
                },
                onReset = {
                    soundManager.playResetSound()
                    onTaskReset(task)
                },
                onClick = { onTaskClick(task) }
            )
        }
    }
}
