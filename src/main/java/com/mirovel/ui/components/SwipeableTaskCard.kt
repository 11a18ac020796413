/*
 * Wraps a TaskCard in a SwipeToDismissBox. A start-to-end swipe completes the task, an
 * end-to-start swipe deletes it, and a long press resets it. When the box settles on a side, a
 * LaunchedEffect plays a fly-up or shrink animation through dismissAnimProgress and then calls the
 * matching callback. A long press fills resetProgress over 800 ms, shows a dark overlay with a
 * ring and a turning icon, then calls onReset and hides the overlay. Both animatables and
 * dismissAction are remembered state, and composition reads them to build the outer transform and
 * the overlay.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.mirovel.data.model.Task
import com.mirovel.ui.gesture.HapticFeedbackManager
import com.mirovel.ui.theme.TaskColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeableTaskCard(task: Task, modifier: Modifier = Modifier, isFullWidth: Boolean = false, onComplete: () -> Unit = {}, onDelete: () -> Unit = {}, onReset: () -> Unit = {}, onClick: () -> Unit = {}) {
    val context = LocalContext.current
    // Remembered once, so the same manager, built from the context of the first composition,
    // serves every recomposition.
    val hapticManager = remember { HapticFeedbackManager(context) }
    val scope = rememberCoroutineScope()
    // Runs from 0 to 1 during a long press; any value above 0 means the reset overlay is showing.
    val resetProgress = remember { Animatable(0f) }
    // Stays null until a swipe settles on a side, then picks which graphicsLayer transform the
    // outer Box applies.
    var dismissAction by remember { mutableStateOf<DismissAction?>(null) }
    // Goes from 0 to 1 after a swipe settles on a side.
    val dismissAnimProgress = remember { Animatable(0f) }
    // The tap detector below restarts only for another task id, so it reads the latest callbacks
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnReset by rememberUpdatedState(onReset)
    // Keyed on durationDays, so the color is looked up again only when the duration changes.
    val deepestColor = remember(task.durationDays) { TaskColors.getColorSchemeDark(task.durationDays) }
    val isExpired = task.isExpired()
    // A swipe dismisses once it passes 55% of the card width
    val dismissState = rememberSwipeToDismissBoxState(positionalThreshold = { totalDistance -> 0.55f * totalDistance })
    // Keyed on currentValue, so the effect restarts each time the settled value changes. It sets
    // dismissAction before animating so the right transform is already in place. The callback runs
    // 50 ms after the animation ends: 350 ms for complete, 400 ms for delete.
    LaunchedEffect(dismissState.currentValue) {
        when (dismissState.currentValue) {
            SwipeToDismissBoxValue.StartToEnd -> { hapticManager.vibrate(); dismissAction = DismissAction.COMPLETE; dismissAnimProgress.animateTo(1f, tween(350, easing = FastOutSlowInEasing)); delay(50); onComplete() }
            SwipeToDismissBoxValue.EndToStart -> { hapticManager.vibrate(); dismissAction = DismissAction.DELETE; dismissAnimProgress.animateTo(1f, tween(400, easing = FastOutSlowInEasing)); delay(50); onDelete() }
            SwipeToDismissBoxValue.Settled -> {}
        }
    }

    // True while a swipe is settled or heading to a side, or while a reset runs; it lifts the card
    // to zIndex 10 so the moving card draws over its neighbours.
    val isInteracting = dismissState.currentValue != SwipeToDismissBoxValue.Settled || dismissState.targetValue != SwipeToDismissBoxValue.Settled || resetProgress.value > 0f
    // Read during composition, so each animation frame recomposes and the lambdas below capture
    // the new value. At 0.5, COMPLETE gives translationY -300, alpha 0.5 and scale 0.95, while
    // DELETE gives scale 0.7 and alpha 0.5.
    val animProgress = dismissAnimProgress.value
    val dismissModifier = when (dismissAction) {
        DismissAction.COMPLETE -> Modifier.graphicsLayer { translationY = -animProgress * 600f; alpha = 1f - animProgress; scaleX = 1f - animProgress * 0.1f; scaleY = 1f - 0.1f * animProgress }
        DismissAction.DELETE -> Modifier.graphicsLayer { val scale = 1f - 0.6f * animProgress; scaleX = scale; scaleY = scale; alpha = 1f - animProgress }
        null -> Modifier
    }
    Box(dismissModifier) {
        SwipeToDismissBox(state = dismissState, backgroundContent = {
            val direction = dismissState.dismissDirection
            val baseColor = if (isExpired) TaskColors.expiredGray else deepestColor
            val alignment = when (direction) { SwipeToDismissBoxValue.StartToEnd -> Alignment.CenterStart; SwipeToDismissBoxValue.EndToStart -> Alignment.CenterEnd; else -> Alignment.Center }
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(if (isFullWidth) 20.dp else 16.dp)).background(baseColor).then(when (direction) { SwipeToDismissBoxValue.StartToEnd -> Modifier.background(Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f)))); SwipeToDismissBoxValue.EndToStart -> Modifier.background(Color.Black.copy(alpha = 0.2f)); else -> Modifier }).padding(horizontal = 16.dp), contentAlignment = alignment) {
                // Nothing is drawn over the base color while the direction is Settled; otherwise
                // the icon sits on the side the swipe reveals.
                if (direction != SwipeToDismissBoxValue.Settled) {
                    // Icon scale is progress × 0.35 + 0.85, clamped to 0.85–1.2; progress 0.5
                    // gives 1.025.
                    Icon(when (direction) { SwipeToDismissBoxValue.StartToEnd -> Icons.Rounded.Check; SwipeToDismissBoxValue.EndToStart -> Icons.Outlined.Archive; else -> Icons.Rounded.Check }, null, Modifier.size(40.dp).graphicsLayer { val scale = (dismissState.progress * 0.35f + 0.85f).coerceIn(0.85f, 1.2f); scaleX = scale; scaleY = scale }, tint = Color.White)
                }
            }
        }, modifier = modifier.fillMaxWidth().zIndex(if (isInteracting) 10f else 0f), content = {
            Box(Modifier.fillMaxWidth().pointerInput(task.id) {
                // The long press launches in the composition scope, so the reset animation keeps
                // running after the gesture handler returns.
                detectTapGestures(
                    onTap = { currentOnClick() },
                    onLongPress = {
                        scope.launch {
                            hapticManager.vibrate()
                            // onReset is called only after the 800 ms fill finishes, and snapTo
                            // then hides the overlay; if the coroutine is cancelled first, neither
                            // happens.
                            resetProgress.animateTo(1f, tween(800))
                            currentOnReset()
                            resetProgress.snapTo(0f)
                        }
                    }
                )
            }) {

                // Its own onClick is empty because the enclosing pointerInput handles taps.
                TaskCard(task = task, isFullWidth = isFullWidth, onClick = {})
                val progress = resetProgress.value
                if (progress > 0f) {
                    // The overlay darkens with progress, reaching 0.35 black at progress 0.5 and
                    // 0.7 at full.
                    Box(Modifier.matchParentSize().clip(RoundedCornerShape(if (isFullWidth) 20.dp else 16.dp)).background(Color.Black.copy(alpha = progress * 0.7f)), contentAlignment = Alignment.Center) {
                        Box(contentAlignment = Alignment.Center) {
                            // The ring's fill follows the same progress value as the overlay.
                            CircularProgressIndicator({ progress }, Modifier.size(56.dp), color = TaskColors.skyLight, strokeWidth = 4.dp, trackColor = Color.White.copy(alpha = 0.2f))
                            // The icon turns counterclockwise and completes one full turn at
                            // progress 1.
                            Icon(Icons.Default.Restore, "重置中", Modifier.size(28.dp).graphicsLayer { rotationZ = -progress * 360f }, tint = TaskColors.skyLight)
                        }
                    }
                }
            }
        })
    }
}
