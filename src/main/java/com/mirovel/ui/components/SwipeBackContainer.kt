/*
 * Lets the user drag the wrapped content to the right with a horizontal drag that starts near the
 * left edge, dimming a scrim behind it, and calls onSwipeBack once a released drag has passed the
 * threshold. Pointer callbacks write a shared Animatable offset from coroutines. Composition reads
 * that offset for the content's position, the scrim alpha and the shadow. isDragging gates the
 * updates, so drags that begin outside the edge zone leave the offset unchanged.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 边缘侧滑返回容器
 * 
 * 功能：
 * - 检测从左边缘开始的水平滑动
 * - 平滑的滑动跟随效果
 * - 超过阈值触发返回，否则回弹
 * - 背景渐暗效果
 * 
 * @param onSwipeBack 侧滑返回回调
 * @param modifier Modifier
 * @param swipeEnabled 是否启用侧滑
 * @param swipeThreshold 触发返回的滑动阈值 (0-1)
 * @param edgeWidth 边缘区域宽度 (dp)，null表示全屏
 */
@Composable
fun SwipeBackContainer(
    onSwipeBack: () -> Unit,
    modifier: Modifier = Modifier,
    swipeEnabled: Boolean = true,
    swipeThreshold: Float = 0.35f,
    edgeWidth: Int? = 60,  // 默认边缘宽度60dp
    content: @Composable BoxScope.() -> Unit
) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val density = LocalDensity.current
    // Width comes from the configuration's screen width, not this box's measured size; e.g. 400dp
    // at density 2 gives 800px.
    val screenWidthPx = with(density) { screenWidth.dp.toPx() }
    
    // 状态
    var isDragging by remember { mutableStateOf(false) }
    
    // Remembered so the offset survives recomposition; reading its value during composition
    // recomposes the scrim and content as it changes.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Once set, this hides the scrim for the exit animation; nothing shown here sets it back to
    // false.
    var isNavigatingBack by remember { mutableStateOf(false) }
    
    // 记录起始位置用于判断是否在边缘区域
    var startX by remember { mutableFloatStateOf(0f) }
    
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(swipeEnabled) {
                // The swipeEnabled key restarts this block when the flag changes, so disabling it
                // stops gesture detection entirely.
                if (!swipeEnabled) return@pointerInput
                
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        // 检查是否在边缘区域开始滑动
                        startX = offset.x
                        val edgePx = if (edgeWidth != null) {
                            // For example, with the default 60dp at density 2, only drags starting
                            // at x < 120px count.
                            with(density) { edgeWidth.dp.toPx() }
                        } else {
                            // Any start position is below this, so the whole width accepts drags.
                            Float.MAX_VALUE  // 全屏模式
                        }
                        isDragging = startX < edgePx
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        if (isDragging) {
                            // Consuming the change keeps children from also reacting to a drag
                            // this container has claimed.
                            change.consume()
                            // 实时更新偏移，限制范围 [0, screenWidth]
                            scope.launch {
                                // Clamping to 0 means a leftward drag cannot push content past its
                                // resting place. With 800px, 790 + 30 becomes 800.
                                val newOffset = (offsetX.value + dragAmount).coerceIn(0f, screenWidthPx)
                                // snapTo jumps without animating and stops any animation still
                                // running on this Animatable.
                                offsetX.snapTo(newOffset)
                            }
                        }
                    },
                    onDragEnd = {
                        if (isDragging) {
                            scope.launch {
                                // With 800px and the default 0.35, release beyond 280px exits,
                                // otherwise content springs back.
                                if (offsetX.value > screenWidthPx * swipeThreshold) {
                                    // 触发返回动画
                                    isNavigatingBack = true
                                    offsetX.animateTo(
                                        targetValue = screenWidthPx,
                                        animationSpec = tween(200)
                                    )
                                    // Runs only after animateTo returns, so the callback follows
                                    // the full slide-off; a cancelled animation throws before
                                    // reaching it.
                                    onSwipeBack()
                                } else {
                                    // 回弹
                                    offsetX.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(200)
                                    )
                                }
                            }
                            // Resets right away; the launched coroutine reads offsetX itself, not
                            // this flag.
                            isDragging = false
                        }
                    },
                    onDragCancel = {
                        scope.launch {
                            // Springs back on cancel whether or not the drag began in the edge
                            // zone.
                            offsetX.animateTo(
                                targetValue = 0f,
                                animationSpec = tween(200)
                            )
                        }
                        isDragging = false
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 背景遮罩（随滑动渐暗）
        if (offsetX.value > 0 && !isNavigatingBack) {
            // Drawn before the content box, so it sits underneath it; alpha falls linearly, e.g.
            // 400 of 800px gives 0.3 × 0.5 = 0.15.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.scrim.copy(
                            alpha = 0.3f * (1 - offsetX.value / screenWidthPx)
                        )
                    )
            )
        }
        
        // 主内容（跟随偏移）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .graphicsLayer {
                    // 滑动时添加阴影效果
                    if (offsetX.value > 0) {
                        // Applied only while the offset is positive, so a content box at rest gets
                        // no shadow from this line.
                        shadowElevation = 8f
                    }
                }
                .background(MaterialTheme.colorScheme.background),
            content = content
        )
    }
}
