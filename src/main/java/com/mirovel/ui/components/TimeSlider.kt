package com.mirovel.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirovel.data.model.Task
import com.mirovel.ui.theme.TaskColors
import kotlin.math.roundToInt

/**
 * 时间选择滑块
 * 档位为 Task.DURATION_OPTIONS（7/15/30 天）加一个自定义档（Task.CUSTOM_MIN_DAYS..CUSTOM_MAX_DAYS 天）。
 * 拖动圆点或点击档位文字选择时长；选中自定义档时下方出现天数滑块。
 *
 * @param selectedDuration 当前时长（天）
 * @param onDurationChanged 时长变化回调
 * @param isCompact 紧凑样式：不显示标题行，轨道更矮，拖动时直接回报时长
 */
@Composable
fun TimeSlider(
    selectedDuration: Int,
    onDurationChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false
) {
    val sliderOptions = Task.DURATION_OPTIONS
    // The last segment stands for the custom-days entry.
    val totalOptions = sliderOptions.size + 1
    val isCustom = selectedDuration !in sliderOptions
    val selectedIndex = if (isCustom) sliderOptions.size else sliderOptions.indexOf(selectedDuration)

    val customDaysState = remember {
        mutableIntStateOf(
            if (isCustom) selectedDuration.coerceIn(Task.CUSTOM_MIN_DAYS, Task.CUSTOM_MAX_DAYS)
            else Task.CUSTOM_MIN_DAYS
        )
    }
    LaunchedEffect(selectedDuration) {
        if (isCustom) {
            customDaysState.intValue = selectedDuration.coerceIn(Task.CUSTOM_MIN_DAYS, Task.CUSTOM_MAX_DAYS)
        }
    }

    val isDraggingState = remember { mutableStateOf(false) }
    val dragOffsetState = remember { mutableFloatStateOf(0f) }
    val trackWidthState = remember { mutableFloatStateOf(0f) }
    val segmentWidth = trackWidthState.floatValue / (totalOptions - 1)

    // Outside a drag the offset follows the selection, so the next drag starts from the thumb.
    LaunchedEffect(selectedIndex, segmentWidth) {
        if (!isDraggingState.value) dragOffsetState.floatValue = selectedIndex * segmentWidth
    }

    val isDragging = isDraggingState.value
    val thumbOffset by animateFloatAsState(
        targetValue = if (isDragging) dragOffsetState.floatValue else selectedIndex * segmentWidth,
        animationSpec = if (isDragging) snap<Float>() else spring<Float>(),
        label = "thumbOffset"
    )
    val accentColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeDark(selectedDuration),
        animationSpec = tween(400),
        label = "sliderAccent"
    )
    val lightColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "sliderLight"
    )

    val density = LocalDensity.current
    val thumbRadius = if (isCompact) 9.dp else 12.dp
    val thumbRadiusPx = with(density) { thumbRadius.toPx() }
    val trackHeight = if (isCompact) 28.dp else 40.dp

    fun selectIndex(index: Int) {
        if (index < sliderOptions.size) {
            onDurationChanged(sliderOptions[index])
        } else {
            onDurationChanged(customDaysState.intValue)
        }
    }

    val dragHandler = if (isCompact) {
        TimeSliderCompactDragHandler(
            isDraggingState = isDraggingState,
            segmentWidth = segmentWidth,
            totalOptions = totalOptions,
            sliderOptions = sliderOptions,
            onDurationChanged = onDurationChanged,
            dragOffsetState = dragOffsetState,
            customDaysState = customDaysState,
            selectedIndex = selectedIndex,
            trackWidthState = trackWidthState
        )
    } else {
        TimeSliderTrackDragHandler(
            isDraggingState = isDraggingState,
            segmentWidth = segmentWidth,
            totalOptions = totalOptions,
            onIndexChanged = { selectIndex(it) },
            dragOffsetState = dragOffsetState,
            selectedIndex = selectedIndex,
            trackWidthState = trackWidthState
        )
    }

    Column(modifier = modifier.fillMaxWidth()) {
        if (!isCompact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "给它多少时间",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
                Text(
                    text = "$selectedDuration 天",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = accentColor
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // ── 轨道 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .onSizeChanged { size ->
                    trackWidthState.floatValue = (size.width - 2 * thumbRadiusPx).coerceAtLeast(0f)
                }
                .pointerInput(segmentWidth, isCompact, dragHandler)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val centerY = size.height / 2f
                val startX = thumbRadiusPx
                val endX = size.width - thumbRadiusPx
                val thumbX = startX + thumbOffset
                drawLine(
                    color = lightColor.copy(alpha = 0.5f),
                    start = Offset(startX, centerY),
                    end = Offset(endX, centerY),
                    strokeWidth = 6.dp.toPx(),
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = accentColor,
                    start = Offset(startX, centerY),
                    end = Offset(thumbX, centerY),
                    strokeWidth = 6.dp.toPx(),
                    cap = StrokeCap.Round
                )
                for (i in 0 until totalOptions) {
                    drawCircle(
                        color = if (i <= selectedIndex) accentColor else lightColor,
                        radius = 4.dp.toPx(),
                        center = Offset(startX + i * segmentWidth, centerY)
                    )
                }
                drawCircle(
                    color = Color.White,
                    radius = thumbRadiusPx,
                    center = Offset(thumbX, centerY)
                )
                drawCircle(
                    color = accentColor,
                    radius = thumbRadiusPx * 0.7f,
                    center = Offset(thumbX, centerY)
                )
            }
        }

        // ── 档位文字 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            for (i in 0 until totalOptions) {
                val label = when {
                    i < sliderOptions.size -> "${sliderOptions[i]}天"
                    isCustom -> "${customDaysState.intValue}天"
                    else -> "自定义"
                }
                val isSelected = i == selectedIndex
                Text(
                    text = label,
                    modifier = Modifier
                        .clickable { selectIndex(i) }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    fontSize = if (isCompact) 12.sp else 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    color = if (isSelected) accentColor else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }

        // ── 自定义天数 ──
        if (isCustom) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${customDaysState.intValue} 天",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = accentColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                Slider(
                    value = customDaysState.intValue.toFloat(),
                    onValueChange = { value ->
                        val days = value.roundToInt().coerceIn(Task.CUSTOM_MIN_DAYS, Task.CUSTOM_MAX_DAYS)
                        if (days != customDaysState.intValue) {
                            customDaysState.intValue = days
                            onDurationChanged(days)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    valueRange = Task.CUSTOM_MIN_DAYS.toFloat()..Task.CUSTOM_MAX_DAYS.toFloat(),
                    steps = Task.CUSTOM_MAX_DAYS - Task.CUSTOM_MIN_DAYS - 1,
                    colors = SliderDefaults.colors(
                        thumbColor = accentColor,
                        activeTrackColor = accentColor,
                        inactiveTrackColor = lightColor.copy(alpha = 0.5f),
                        activeTickColor = Color.Transparent,
                        inactiveTickColor = Color.Transparent
                    )
                )
            }
        }
    }
}
