/*
 * Renders a full-screen focus overlay for one task. The parent owns the drag offset and the
 * dragging flag, and the overlay turns them into a locked swipe direction and a threshold latch
 * that vibrates once per crossing. The same state drives the tilted task card, the direction
 * indicators and the hint text. A remembered effect type picks one of three canvas animations;
 * each runs its own 0-to-1 progress over 800 ms, and a timer clears the type after the same 800
 * ms. Hiding the overlay resets direction, latch and effect, so the next opening starts from a
 * neutral state.
 */
package com.mirovel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.mirovel.data.model.Task
import com.mirovel.ui.gesture.HapticFeedbackManager
import com.mirovel.ui.gesture.SwipeDirection
import com.mirovel.ui.gesture.calculateSwipeProgress
import com.mirovel.ui.gesture.detectSwipeDirection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Focus Mode Overlay
 *
 * Full-screen dimmed overlay that shows the focused task card, the swipe
 * direction indicators, a drag hint and the action effects.
 */
@Composable
fun FocusModeOverlay(
    isVisible: Boolean,
    task: Task?,
    // Real-time drag state - parent manages and passes to Overlay
    externalDragOffset: Offset = Offset.Zero,
    isDragging: Boolean = false,
    // Show/hide card
    showCard: Boolean = true,
    // Drag offset change callback
    onDragOffsetChange: (Offset) -> Unit = {},
    onComplete: () -> Unit,
    onDelete: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current

    // Haptic feedback manager
    val hapticManager = remember { HapticFeedbackManager(context) }

    // Sound effect manager
    val soundManager = remember { SoundEffectManager(context) }

    // Release sounds when overlay is disposed
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once when the overlay leaves composition rather than on
        // every recomposition; the sound manager is released exactly then.
        onDispose {
            soundManager.release()
        }
    }

    // REAL-TIME DRAG STATE - Parent manages, Overlay receives from params
    val swipeThreshold = with(density) { 100.dp.toPx() }
    // Left and right need 130 dp, 30 dp more than up and down. Both are converted with the current
    // density, so at density 2.0 the thresholds are 200 px and 260 px.
    val horizontalSwipeThreshold = with(density) { 130.dp.toPx() }
    // Direction locked for the current drag; it survives small moves and is cleared only near the
    // origin or when the overlay hides.
    var currentDirection by remember { mutableStateOf(SwipeDirection.NONE) }
    // Latch that is true while the drag is past the threshold in the current direction, so the
    // vibration fires on the crossing and not on every offset update.
    var hasReachedThreshold by remember { mutableStateOf(false) }

    // Direction of the last threshold vibration
    var lastVibrationDirection by remember { mutableStateOf(SwipeDirection.NONE) }

    // Action effect state
    var activeEffect by remember { mutableStateOf(ActionEffectType.NONE) }
    // Internal gate for the card, combined by AND with the showCard parameter; every visibility
    // change sets it back to true.
    var showCardInternal by remember { mutableStateOf(true) }
    var effectCenter by remember { mutableStateOf(Offset.Zero) } // Offset.Zero means the canvas center

    // Sync with parent external state
    // Stiff, non-bouncy spring so the card follows the drag closely
    val animatedOffsetX by animateFloatAsState(
        targetValue = externalDragOffset.x,
        animationSpec = spring(
            stiffness = Spring.StiffnessHigh,
            dampingRatio = Spring.DampingRatioNoBouncy
        ),
        label = "offsetX"
    )
    // Each axis gets the same stiff, non-bouncy spring. Only the card position uses these animated
    // values; direction, threshold, progress and tilt read the raw externalDragOffset so they
    // react without spring lag.
    val animatedOffsetY by animateFloatAsState(
        targetValue = externalDragOffset.y,
        animationSpec = spring(
            stiffness = Spring.StiffnessHigh,
            dampingRatio = Spring.DampingRatioNoBouncy
        ),
        label = "offsetY"
    )

    // Glow animation
    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    // Glow breathes between 0.3 and 0.7 alpha; 1500 ms each way with Reverse gives a 3 s cycle,
    // shaped by EaseInOutQuad at the bottom of the file.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = EaseInOutQuad),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    // ====================================================================
    // SYNC WITH PARENT DRAG STATE - Detect direction and track threshold
    // ====================================================================
    LaunchedEffect(externalDragOffset) {
        // The effect is keyed on the offset, so it restarts with each new offset the parent
        // passes; the body never suspends, so each run finishes in one pass. Offsets arriving
        // while isDragging is false leave direction and latch untouched.
        if (isVisible && isDragging) {
            // Direction detection threshold - user must move this far to lock direction
            val directionDetectionThreshold = with(density) { 15.dp.toPx() }

            // Only the 15 dp detection distance is passed in; how a direction is picked from the
            // two axes is decided inside detectSwipeDirection.
            val newDirection = detectSwipeDirection(
                externalDragOffset.x,
                externalDragOffset.y,
                directionDetectionThreshold
            )
            
            // Update direction when clearly moved in a direction, reset when back close to origin
            if (newDirection != SwipeDirection.NONE) {
                // A detected direction overwrites the old one, so a drag that turns from up to
                // right switches as soon as the new direction is detected.
                currentDirection = newDirection
            } else {
                // User is close to origin, reset direction
                val resetThreshold = with(density) { 10.dp.toPx() }
                // Hysteresis: the direction is cleared only when both axes are within 10 dp of the
                // origin. An offset where detection gives NONE but either axis is 10 dp or more
                // keeps the previous direction.
                if (abs(externalDragOffset.x) < resetThreshold && abs(externalDragOffset.y) < resetThreshold) {
                    currentDirection = SwipeDirection.NONE
                }
                // If not moved enough, keep previous direction (don't change)
            }

            // Check threshold - use horizontalSwipeThreshold for left/right directions
            val reachedNow = when (currentDirection) {
                // Screen y grows downward, so UP needs y below the negative threshold. With a 200
                // px threshold, y = -210 reaches it and y = -190 does not.
                SwipeDirection.UP -> externalDragOffset.y < -swipeThreshold
                SwipeDirection.DOWN -> externalDragOffset.y > swipeThreshold
                SwipeDirection.LEFT -> externalDragOffset.x < -horizontalSwipeThreshold
                // Horizontal directions compare against the larger 130 dp threshold.
                SwipeDirection.RIGHT -> externalDragOffset.x > horizontalSwipeThreshold
                // With no locked direction the threshold can never be reached, so there is no
                // vibration and no threshold visuals.
                SwipeDirection.NONE -> false
            }

            // Trigger haptic feedback on threshold crossing
            if (reachedNow && !hasReachedThreshold) {
                // Fires only on the false-to-true change, so holding the card past the threshold
                // across many updates vibrates once.
                hapticManager.vibrateOnThresholdReached()
                hasReachedThreshold = true
                lastVibrationDirection = currentDirection
            } else if (!reachedNow) {
                // Dropping back below the threshold reopens the latch, so crossing it again
                // vibrates again.
                hasReachedThreshold = false
            }
        }
    }

    // ====================================================================
    // RESET ON VISIBILITY CHANGE
    // ====================================================================

    LaunchedEffect(isVisible) {
        // Hiding clears direction, latch, last vibration direction and effect, so a reopened
        // overlay shows no indicator or effect from the previous session.
        if (!isVisible) {
            // Reset internal state when external visibility is toggled off
            currentDirection = SwipeDirection.NONE
            hasReachedThreshold = false
            lastVibrationDirection = SwipeDirection.NONE
            activeEffect = ActionEffectType.NONE
            showCardInternal = true
        } else {
            // Re-opening: show the card again
            showCardInternal = true
        }
    }

    // Keyed on the effect type. Setting a type starts an 800 ms wait, which matches the tween
    // length in each effect, and then sets it back to NONE. Setting a different type during the
    // wait cancels this run and starts a fresh 800 ms.
    LaunchedEffect(activeEffect) {
        if (activeEffect != ActionEffectType.NONE) {
            // Effect lasts for fixed duration
            delay(800)
            // Going back to NONE removes the effect canvas from the tree, so the next time an
            // effect is shown its remembered particles or pieces are generated anew.
            activeEffect = ActionEffectType.NONE
        }
    }

    // ====================================================================
    // UI RENDERING
    // ====================================================================

    // Swipe progress and color
    val swipeProgress = when (currentDirection) {
        // LEFT and RIGHT both pass the signed x against the horizontal threshold, and UP and DOWN
        // pass the signed y; any sign handling happens inside calculateSwipeProgress.
        SwipeDirection.LEFT -> calculateSwipeProgress(externalDragOffset.x, horizontalSwipeThreshold)
        SwipeDirection.RIGHT -> calculateSwipeProgress(externalDragOffset.x, horizontalSwipeThreshold)
        SwipeDirection.UP -> calculateSwipeProgress(externalDragOffset.y, swipeThreshold)
        SwipeDirection.DOWN -> calculateSwipeProgress(externalDragOffset.y, swipeThreshold)
        // Zero progress leaves every indicator at its idle alpha and scale.
        SwipeDirection.NONE -> 0f
    }

    // Colors match the indicators: orange for RIGHT, green for UP, red for DOWN. LEFT is gray and
    // has no indicator, and NONE is white.
    val directionColor = when (currentDirection) {
        SwipeDirection.LEFT -> Color.Gray
        SwipeDirection.RIGHT -> Color(0xFFFF9800)
        SwipeDirection.UP -> Color(0xFF4CAF50)
        SwipeDirection.DOWN -> Color(0xFFF44336)
        SwipeDirection.NONE -> Color.White
    }

    // The tap detector below starts once, so it reads the parent's latest drag flag and callback
    val currentIsDragging by rememberUpdatedState(isDragging)
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // Main container with dimmed background
    AnimatedVisibility(
        visible = isVisible && task != null,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(100)),
        exit = fadeOut(animationSpec = tween(100))
    ) {
        // Children draw in declaration order, so indicators sit under the card, effects draw over
        // the card, and the hint text is on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .pointerInput(Unit) {
                    // Allow dismissing overlay by tapping outside
                    detectTapGestures {
                        // Taps are ignored while the parent reports a drag in progress; otherwise
                        // a tap on the dimmed area reaching this detector calls the latest dismiss
                        // callback.
                        if (!currentIsDragging) {
                            currentOnDismiss()
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // ============================================================
            // DIRECTION INDICATORS
            // ============================================================
            FocusModeIndicators(
                currentDirection = currentDirection,
                progress = swipeProgress,
                hasReachedThreshold = hasReachedThreshold
            )

            // ============================================================
            // MAIN CONTENT - Task Card with Glow
            // ============================================================
            // Show card if: external showCard is true AND internal showCardInternal is true
            if (showCard && showCardInternal && task != null) {
                // task is a read-only parameter, so the null check here smart-casts it and
                // FocusTaskCard receives a non-null Task.
                Box(
                    modifier = Modifier
                        .offset {
                            // The lambda form of offset runs during placement, so each spring
                            // frame moves the card without measuring it again.
                            IntOffset(
                                animatedOffsetX.roundToInt(),
                                animatedOffsetY.roundToInt()
                            )
                        }
                        .graphicsLayer {
                            // Tilt comes from the raw x: 5 degrees at the full horizontal
                            // threshold. At density 2, x = 130 px (half of 260) gives 2.5 degrees
                            // and x = -260 gives -5. Nothing clamps it, so dragging further tilts
                            // further, and a purely vertical drag gives no tilt.
                            rotationZ = (externalDragOffset.x / horizontalSwipeThreshold) * 5f
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Glow effect behind card
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .offset(y = 4.dp)
                            .blur(20.dp)
                            .alpha(glowAlpha * (if (hasReachedThreshold) 1f else 0.5f))
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        directionColor.copy(alpha = 0.8f),
                                        directionColor.copy(alpha = 0.3f),
                                        Color.Transparent
                                    )
                                ),
                                shape = RoundedCornerShape(16.dp)
                            )
                    )

                    // Task card with tinted shadow
                    Box(
                        modifier = Modifier
                            .scale(1f + 0.05f)
                            .shadow(
                                elevation = 16.dp,
                                shape = RoundedCornerShape(16.dp),
                                ambientColor = directionColor.copy(alpha = 0.3f),
                                spotColor = directionColor.copy(alpha = 0.3f)
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        FocusTaskCard(
                            task = task,
                            glowColor = if (currentDirection != SwipeDirection.NONE) {
                                directionColor
                            } else {
                                Color.White
                            }
                        )
                    }
                }
            }

            // ============================================================
            // ACTION EFFECTS (Firework / Shatter / Clock Rewind)
            // ============================================================
            when (activeEffect) {
                // effectCenter is passed straight through; each effect treats Offset.Zero as the
                // canvas center.
                ActionEffectType.FIREWORK -> FireworkEffect(effectCenter, Modifier.fillMaxSize())
                ActionEffectType.SHATTER -> ShatterEffect(effectCenter, Modifier.fillMaxSize())
                ActionEffectType.CLOCK_REWIND -> ClockRewindEffect(effectCenter, Modifier.fillMaxSize())
                // Nothing is drawn while no effect is active.
                ActionEffectType.NONE -> { /* No effect */ }
            }

            // ============================================================
            // DRAG HINT TEXT (bottom)
            // ============================================================
            Text(
                text = if (hasReachedThreshold) {
                    when (currentDirection) {
                        // Once the latch is set, the text for UP, DOWN and RIGHT names the action
                        // a release would take; LEFT and NONE fall back to the prompt to keep
                        // dragging.
                        SwipeDirection.UP -> "松开完成念头 ✓"
                        SwipeDirection.DOWN -> "松开删除念头"
                        SwipeDirection.LEFT -> "继续拖动卡片"
                        SwipeDirection.RIGHT -> "松开重置念头"
                        SwipeDirection.NONE -> "继续拖动卡片"
                    }
                } else {
                    // Before the threshold, the text depends only on whether the parent reports a
                    // drag.
                    if (isDragging) "继续拖动选择操作" else "拖动卡片执行操作"
                },
                color = if (hasReachedThreshold) {
                    // After the threshold the hint takes the direction color; before it, 70%
                    // white.
                    directionColor
                } else {
                    Color.White.copy(alpha = 0.7f)
                },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp)
            )
        }
    }
}

/**
 * Focus Task Card - Displays task details in focus mode
 */
@Composable
private fun FocusTaskCard(
    task: Task,
    glowColor: Color
) {
    // Width is fixed at 280 dp and height follows the content, so long task text wraps and makes
    // the card taller.
    Surface(
        modifier = Modifier
            .width(280.dp)
            .wrapContentHeight(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Task Content
            Text(
                text = task.content,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Deadline Info
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The deadline text is relative to the clock at composition time and changes only
                // when this card recomposes.
                Text(
                    text = "截止：${formatDeadline(task.deadlineAt)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Reset Count
            if (task.resetCount > 0) {
                // The reset line appears only for a count above zero; zero or a negative count
                // shows nothing.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "已重置 ${task.resetCount} 次",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }
    }
}

/**
 * Focus Mode Indicators - directional indicators for complete, delete and reset
 */
@Composable
private fun FocusModeIndicators(
    currentDirection: SwipeDirection,
    progress: Float,
    hasReachedThreshold: Boolean
) {
    // Fills the overlay so each indicator can align to its own edge: top and bottom inset 80 dp,
    // right inset 32 dp.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // TOP: Complete
        FocusDirectionIndicator(
            direction = SwipeDirection.UP,
            icon = Icons.Default.Check,
            label = "完成",
            color = Color(0xFF4CAF50),
            isActive = currentDirection == SwipeDirection.UP,
            progress = if (currentDirection == SwipeDirection.UP) progress else 0f,
            hasReachedThreshold = hasReachedThreshold && currentDirection == SwipeDirection.UP,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 80.dp)
        )

        // BOTTOM: Delete
        FocusDirectionIndicator(
            direction = SwipeDirection.DOWN,
            icon = Icons.Default.Delete,
            label = "删除",
            color = Color(0xFFF44336),
            isActive = currentDirection == SwipeDirection.DOWN,
            progress = if (currentDirection == SwipeDirection.DOWN) progress else 0f,
            hasReachedThreshold = hasReachedThreshold && currentDirection == SwipeDirection.DOWN,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 80.dp)
        )

        // RIGHT: Reset
        FocusDirectionIndicator(
            direction = SwipeDirection.RIGHT,
            icon = Icons.Default.Refresh,
            label = "重置",
            color = Color(0xFFFF9800),
            isActive = currentDirection == SwipeDirection.RIGHT,
            progress = if (currentDirection == SwipeDirection.RIGHT) progress else 0f,
            hasReachedThreshold = hasReachedThreshold && currentDirection == SwipeDirection.RIGHT,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 32.dp)
        )

        // LEFT has no indicator in focus mode
    }
}

/**
 * Focus Direction Indicator - Individual indicator for each direction
 */
@Composable
private fun FocusDirectionIndicator(
    direction: SwipeDirection,
    icon: ImageVector,
    label: String,
    color: Color,
    isActive: Boolean,
    progress: Float,
    hasReachedThreshold: Boolean,
    modifier: Modifier = Modifier
) {
    // Target alpha is 0.2 when inactive, 1 once the threshold is reached, and otherwise 0.4 + 0.5
    // × progress; progress 0.5 gives 0.65. The 150 ms tween smooths the jumps between these cases.
    val alpha by animateFloatAsState(
        targetValue = if (isActive) {
            if (hasReachedThreshold) 1f else progress * 0.5f + 0.4f
        } else {
            0.2f
        },
        animationSpec = tween(150),
        label = "indicatorAlpha"
    )

    // Target scale is 1.3 at the threshold, 0.9 when inactive, and otherwise 1 + 0.2 × progress
    // (progress 0.5 gives 1.1). The medium-bouncy spring overshoots slightly when it snaps to 1.3.
    val scale by animateFloatAsState(
        targetValue = if (hasReachedThreshold) 1.3f else 
            if (isActive) 1f + progress * 0.2f 
            else 0.9f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy
        ),
        label = "indicatorScale"
    )

    // Alpha is applied to the whole column, so the circle and its label fade together.
    Column(
        modifier = modifier.alpha(alpha),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle is solid in the direction color at the threshold and a 30% tint before it,
        // and its shadow rises from 4 dp to 12 dp.
        Surface(
            modifier = Modifier.scale(scale),
            shape = CircleShape,
            color = if (hasReachedThreshold) {
                color
            } else {
                color.copy(alpha = 0.3f)
            },
            tonalElevation = 0.dp,
            shadowElevation = if (hasReachedThreshold) 12.dp else 4.dp
        ) {
            // On the solid fill the tint flips to white so the icon stays visible; the label also
            // serves as the icon's content description.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.padding(16.dp),
                tint = if (hasReachedThreshold) {
                    Color.White
                } else {
                    color
                }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The label takes the direction color only at the threshold, otherwise 70% white.
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (hasReachedThreshold) {
                color
            } else {
                Color.White.copy(alpha = 0.7f)
            }
        )
    }
}

/**
 * Format deadline to readable string
 */
private fun formatDeadline(deadline: Long): String {
    // The current time is read on every call, so the same deadline can format differently on later
    // calls.
    val now = System.currentTimeMillis()
    val diff = deadline - now
    // A day is 86,400,000 ms, which fits in Int. Dividing the Long difference truncates toward
    // zero: 3.9 days gives 3, -2.5 days gives -2, and -0.4 days gives 0.
    val days = (diff / (24 * 60 * 60 * 1000)).toInt()
    
    return when {
        // Past deadlines show the absolute number of whole days.
        days < 0 -> "已过期 ${-days} 天"
        // Because of truncation, anything from just under one day overdue to just under one day
        // ahead lands here.
        days == 0 -> "今天"
        days == 1 -> "明天"
        // Covers 2 to 6 days.
        days < 7 -> "$days 天后"
        // 7 to 29 days become whole weeks by integer division: 13 gives 1 and 14 gives 2. From 30
        // days on, months are counted as 30 days each, so 59 gives 1.
        days < 30 -> "${days / 7} 周后"
        else -> "${days / 30} 个月后"
    }
}

// ===== Action Effect Composables =====

@Composable
fun FireworkEffect(center: Offset, modifier: Modifier = Modifier) {
    // Generate particles once
    val particles = remember { 
        // Seven colors; particle i takes color i % 7.
        val colors = listOf(
            Color(0xFFFFD700), // Gold
            Color(0xFFFF6B6B), // Coral
            Color(0xFF4ECDC4), // Teal
            Color(0xFFFFE66D), // Yellow
            Color(0xFF95E1D3), // Mint
            Color(0xFFF38181), // Pink
            Color(0xFFAA96DA)  // Lavender
        )
        // Sixty particles spaced 6 degrees apart cover the full circle, each with up to 0.3 rad of
        // angular jitter. Sizes run 8 to 20 px. The list is remembered, so it stays fixed for one
        // run and is regenerated each time the effect enters composition.
        List(60) { i ->
            FireworkParticle(
                id = i,
                color = colors[i % colors.size],
                angle = (i * 6f) * (PI / 180).toFloat() + (Random.nextFloat() * 0.3f),
                speed = 300f + Random.nextFloat() * 400f, // Range: 300-700
                size = 8f + Random.nextFloat() * 12f,
                decay = 0.85f + Random.nextFloat() * 0.1f
            )
        }
    }
    
    // Animate progress from 0 to 1
    val animatedProgress = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so it runs once per appearance; animate suspends for 800 ms and writes every
    // frame into the float state.
    LaunchedEffect(Unit) {
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(800, easing = FastOutSlowInEasing),
            block = { value, _ -> animatedProgress.floatValue = value }
        )
    }
    
    Canvas(modifier = modifier) {
        // The fallback center is computed inside the draw scope from the canvas size, so it
        // follows any size change.
        val effectiveCenterX = if (center == Offset.Zero) size.width / 2f else center.x
        val effectiveCenterY = if (center == Offset.Zero) size.height / 2f else center.y
        
        // Progress is read inside the draw lambda, so each frame re-runs only the drawing and does
        // not recompose the composable.
        particles.forEach { particle ->
            val progress = animatedProgress.floatValue
            
            // Calculate particle position
            val distance = particle.speed * progress * 0.8f
            // At progress 1 the outward distance is speed × 0.8, between 240 and 560 px.
            val x = effectiveCenterX + cos(particle.angle) * distance
            // progress² × 200 adds a downward sag on top of the outward motion: 50 px at half time
            // and 200 px at the end.
            val y = effectiveCenterY + sin(particle.angle) * distance + progress * progress * 200f
            // Alpha falls linearly to 0, and the radius shrinks to half; a 12 px particle ends at
            // 6 px.
            val alphaValue = (1f - progress).coerceIn(0f, 1f)
            val sizeValue = particle.size * (1f - progress * 0.5f)
            
            // Draw particle with glow
            drawCircle(
                color = particle.color.copy(alpha = alphaValue * 0.3f),
                radius = sizeValue * 2f,
                center = Offset(x, y)
            )
            // A faint halo at twice the radius and 30% alpha is drawn first, then the solid core
            // on top of it.
            drawCircle(
                color = particle.color.copy(alpha = alphaValue),
                radius = sizeValue,
                center = Offset(x, y)
            )
        }
    }
}

@Composable
fun ShatterEffect(center: Offset, modifier: Modifier = Modifier) {
    // Generate pieces once
    val pieces = remember {
        // Four grays, cycled by i % 4.
        val colors = listOf(
            Color(0xFFE0E0E0),
            Color(0xFFBDBDBD),
            Color(0xFF9E9E9E),
            Color(0xFFF5F5F5)
        )
        // The grid is 5 by 5, so 25 pieces. Piece i sits at row i / 5 and column i % 5; i = 7
        // gives row 1, column 2.
        val gridCols = 5
        val gridRows = 5
        List(gridCols * gridRows) { i ->
            val row = i / gridCols
            val col = i % gridCols
            // Starting x offset is (col - 2.5) × 56, from -140 for column 0 to 84 for column 4,
            // and y offset is (row - 2.5) × 40, from -100 to 60, each plus up to 10 px of jitter.
            // Horizontal velocity is ±150 and vertical velocity is -100 to -250, which is upward.
            // Spin is up to ±360 degrees over the run, and pieces are 56–66 px wide and 40–48 px
            // tall.
            ShatterPiece(
                id = i,
                color = colors[i % colors.size],
                offsetX = (col - gridCols / 2f) * 56f + Random.nextFloat() * 10f,
                offsetY = (row - gridRows / 2f) * 40f + Random.nextFloat() * 10f,
                velocityX = 300f * (Random.nextFloat() - 0.5f),
                velocityY = -100f - Random.nextFloat() * 150f,
                rotation = Random.nextFloat() * 360f,
                rotationSpeed = (Random.nextFloat() - 0.5f) * 720f,
                width = 56f + Random.nextFloat() * 10f,
                height = 40f + Random.nextFloat() * 8f
            )
        }
    }
    
    // Animate progress from 0 to 1
    val animatedProgress = remember { mutableFloatStateOf(0f) }
    // Linear easing keeps progress proportional to elapsed time, so it can serve as the time value
    // in the physics below.
    LaunchedEffect(Unit) {
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(800, easing = LinearEasing),
            block = { value, _ -> animatedProgress.floatValue = value }
        )
    }
    
    Canvas(modifier = modifier) {
        val effectiveCenterX = if (center == Offset.Zero) size.width / 2f else center.x
        val effectiveCenterY = if (center == Offset.Zero) size.height / 2f else center.y
        
        pieces.forEach { piece ->
            val progress = animatedProgress.floatValue
            
            // Physics calculation
            val gravity = 1500f
            
            // Horizontal motion is uniform: starting offset plus velocity × progress, with the
            // whole run counting as one time unit.
            val currentX = piece.offsetX + effectiveCenterX + piece.velocityX * progress
            // Vertical motion is upward velocity plus 750 × progress². For vy = -200, the piece
            // has moved 87.5 px down at p = 0.5 and 550 px down at p = 1; it peaks at p = -vy /
            // 1500, about 0.133.
            val currentY = effectiveCenterY + piece.offsetY + piece.velocityY * progress + 0.5f * gravity * progress * progress
            
            // Fade out near the end
            val alpha = if (progress > 0.6f) {
                // Opacity stays full until 0.6, then falls linearly to 0 at 1.0; progress 0.8
                // gives 0.5.
                1f - (progress - 0.6f) / 0.4f
            } else {
                1f
            }
            
            val currentRotation = piece.rotation + piece.rotationSpeed * progress
            
            // Translating and rotating before drawing lets the piece be drawn around the origin,
            // so it spins about its own center.
            drawContext.canvas.save()
            drawContext.canvas.translate(currentX, currentY)
            drawContext.canvas.rotate(currentRotation)
            
            // Draw the piece
            drawRoundRect(
                color = piece.color.copy(alpha = alpha.coerceIn(0f, 1f)),
                topLeft = Offset(-piece.width / 2, -piece.height / 2),
                size = androidx.compose.ui.geometry.Size(piece.width, piece.height),
                cornerRadius = CornerRadius(4f, 4f)
            )
            
            // Draw border
            drawRoundRect(
                color = Color.Gray.copy(alpha = alpha * 0.5f),
                topLeft = Offset(-piece.width / 2, -piece.height / 2),
                size = androidx.compose.ui.geometry.Size(piece.width, piece.height),
                cornerRadius = CornerRadius(4f, 4f),
                style = Stroke(1f)
            )
            
            // Restoring undoes this piece's translate and rotate; without it, every later piece
            // would be shifted and rotated by all earlier ones.
            drawContext.canvas.restore()
        }
    }
}

@Composable
fun ClockRewindEffect(center: Offset, modifier: Modifier = Modifier) {
    // Animate progress and rotation simultaneously
    val animatedProgress = remember { mutableFloatStateOf(0f) }
    val rotation = remember { mutableFloatStateOf(0f) }
    val ringScale = remember { mutableFloatStateOf(1f) }
    
    LaunchedEffect(Unit) {
        // Use launch for parallel animations
        launch {
            // The three launches run in parallel as children of one LaunchedEffect, and all are
            // cancelled together if the effect leaves composition.
            animate(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = tween(800, easing = LinearEasing),
                block = { value, _ -> animatedProgress.floatValue = value }
            )
        }
        
        launch {
            // The hands turn from 0 to -360 degrees, one full counter-clockwise turn on the y-down
            // canvas, eased at both ends.
            animate(
                initialValue = 0f,
                targetValue = -360f,
                animationSpec = tween(800, easing = EaseInOutCubic),
                block = { value, _ -> rotation.floatValue = value }
            )
        }
        
        launch {
            // Pulse effect at start
            animate(
                initialValue = 1f,
                targetValue = 1.3f,
                animationSpec = tween(200, easing = EaseOutCubic),
                block = { value, _ -> ringScale.floatValue = value }
            )
            animate(
                initialValue = 1.3f,
                targetValue = 1f,
                animationSpec = tween(300, easing = EaseInCubic),
                block = { value, _ -> ringScale.floatValue = value }
            )
        }
    }
    
    Canvas(modifier = modifier) {
        val effectiveCenterX = if (center == Offset.Zero) size.width / 2f else center.x
        val effectiveCenterY = if (center == Offset.Zero) size.height / 2f else center.y
        
        // Sizes in this canvas are raw pixels and do not scale with density.
        val clockRadius = 60f
        
        // Fade out
        val alpha = (1f - animatedProgress.floatValue * 0.8f).coerceIn(0f, 1f)

        val accent = Color(0xFFFF9800)
        
        // Draw expanding rings
        for (i in 0..2) {
            // Ring i expands while progress moves from i/3 to (i+1)/3. At progress 0.5, ring 0 is
            // finished (radius 180, alpha 0), ring 1 is halfway (radius 120, alpha 0.25), and ring
            // 2 has not started (radius 60, alpha 0.5, on the clock rim).
            val ringProgress = ((animatedProgress.floatValue * 3 - i) / 1f).coerceIn(0f, 1f)
            val radius = clockRadius * (1f + ringProgress * 2f)
            
            drawCircle(
                color = accent.copy(alpha = (1f - ringProgress) * 0.5f),
                radius = radius,
                center = Offset(effectiveCenterX, effectiveCenterY),
                style = Stroke(width = 4f)
            )
        }
        
        // Draw clock face
        drawCircle(
            color = Color.White.copy(alpha = alpha),
            radius = clockRadius,
            center = Offset(effectiveCenterX, effectiveCenterY)
        )
        
        // Draw clock border
        drawCircle(
            color = accent.copy(alpha = alpha),
            radius = clockRadius,
            center = Offset(effectiveCenterX, effectiveCenterY),
            style = Stroke(width = 4f)
        )
        
        // Draw hour marks
        for (i in 0 until 12) {
            // Mark 0 sits at -90 degrees, the top, and each step adds 30 degrees. Marks with i % 3
            // == 0 are the 12, 3, 6 and 9 positions and get the 3 px stroke.
            val angle = (i * 30f - 90f) * (PI / 180).toFloat()
            // Marks run from 50 to 56 px out from the center, just inside the 4 px border.
            val innerRadius = clockRadius - 10f
            val outerRadius = clockRadius - 4f
            
            drawLine(
                color = accent.copy(alpha = alpha),
                start = Offset(
                    effectiveCenterX + cos(angle) * innerRadius,
                    effectiveCenterY + sin(angle) * innerRadius
                ),
                end = Offset(
                    effectiveCenterX + cos(angle) * outerRadius,
                    effectiveCenterY + sin(angle) * outerRadius
                ),
                strokeWidth = if (i % 3 == 0) 3f else 1.5f
            )
        }
        
        // Draw rotating hands
        drawContext.canvas.save()
        drawContext.canvas.translate(effectiveCenterX, effectiveCenterY)
        // Rotating after translating turns the hands about the clock center. At rotation 0 the
        // hour hand points up 30 px and the minute hand points right 42 px. The restore below
        // keeps the rewind symbol unrotated.
        drawContext.canvas.rotate(rotation.floatValue)
        
        // Hour hand
        drawLine(
            color = accent.copy(alpha = alpha),
            start = Offset(0f, 0f),
            end = Offset(0f, -clockRadius * 0.5f),
            strokeWidth = 4f
        )
        
        // Minute hand
        drawLine(
            color = accent.copy(alpha = alpha),
            start = Offset(0f, 0f),
            end = Offset(clockRadius * 0.7f, 0f),
            strokeWidth = 2.5f
        )
        
        // Center dot
        drawCircle(
            color = accent.copy(alpha = alpha),
            radius = 5f,
            center = Offset(0f, 0f)
        )
        
        drawContext.canvas.restore()
        
        // Draw rewind symbol
        val symbolSize = 20f
        val symbolX = effectiveCenterX
        // The symbol sits 30 px below the rim, 90 px below the center.
        val symbolY = effectiveCenterY + clockRadius + 30f

        // The symbol fades fully to 0, while the clock face and hands fall only to 0.2 alpha (1 -
        // 0.8 at the end).
        val symbolAlpha = (1f - animatedProgress.floatValue).coerceIn(0f, 1f)

        // Left arrow
        drawPath(
            path = Path().apply {
                // Left triangle: tip at x - 20, base at x - 6, 20 px tall, pointing left.
                moveTo(symbolX - symbolSize, symbolY)
                lineTo(symbolX - symbolSize * 0.3f, symbolY - symbolSize * 0.5f)
                lineTo(symbolX - symbolSize * 0.3f, symbolY + symbolSize * 0.5f)
                close()
            },
            color = accent.copy(alpha = symbolAlpha)
        )

        // Right arrow
        drawPath(
            path = Path().apply {
                // Right triangle: tip at the symbol center, base at x + 14, also pointing left, so
                // the two together form a rewind mark.
                moveTo(symbolX, symbolY)
                lineTo(symbolX + symbolSize * 0.7f, symbolY - symbolSize * 0.5f)
                lineTo(symbolX + symbolSize * 0.7f, symbolY + symbolSize * 0.5f)
                close()
            },
            color = accent.copy(alpha = symbolAlpha)
        )
    }
}

// Custom easing function
private val EaseInOutQuad: Easing = Easing { fraction ->
    if (fraction < 0.5f) {
        // The first half is 2f²; 0.25 maps to 0.125.
        2 * fraction * fraction
    } else {
        // The second half mirrors the first: at 0.75, f = 0.5 and the result is 0.875. Both halves
        // give 0.5 at 0.5, so the curve has no jump.
        val f = -2 * fraction + 2
        1 - f * f / 2
    }
}
