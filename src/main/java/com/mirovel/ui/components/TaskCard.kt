/*
 * Renders a task as a Material card whose background color comes from the task's duration and its
 * time progress at the moment read from LocalSimulatedTime, which falls back to the system clock
 * when no value is provided. The background animates over 500 ms, and both text colors are derived
 * from the animated value so they change along with it. Urgent tasks that are not expired get a
 * breathing glow, drawn as two translucent rounded rectangles behind the card. The content text is
 * clipped to 3 or 6 lines, and a bottom fade appears once layout reports overflow. TimeInfo reads
 * the same time to show remaining or overdue time through formatDuration, plus an icon when
 * attachmentPath is non-null.
 */
package com.mirovel.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirovel.data.model.Task
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily
import java.util.concurrent.TimeUnit

/**
 * 模拟时间 CompositionLocal
 */
val LocalSimulatedTime = compositionLocalOf { System.currentTimeMillis() }

/**
 * 任务卡片组件
 * 显示任务的文字流、颜色渐变、时间信息和附件标识
 *
 * @param task 任务对象
 * @param modifier 修饰符
 * @param isFullWidth 是否全宽显示（支持3行），默认 false 显示6行
 * @param onClick 点击回调
 */
@Composable
fun TaskCard(
    task: Task,
    modifier: Modifier = Modifier,
    isFullWidth: Boolean = false,
    onClick: () -> Unit = {}
) {
    // 从 CompositionLocal 获取当前模拟时间
    val currentTime = LocalSimulatedTime.current

    // 计算任务状态
    val progress = task.timeProgress(currentTime)
    // Progress, expiry and urgency all come from one time value, so the color, the glow and the
    // time text agree within a single composition.
    val isExpired = task.isExpired(currentTime)
    val isUrgent = task.isUrgent(currentTime)

    // 根据进度计算背景色（使用连续颜色渐变）
    val backgroundColor = TaskColors.getColorByProgress(
        duration = task.durationDays,
        progress = progress
    )

    // 平滑动画：背景色变化更加丝滑
    val animatedBackgroundColor by animateColorAsState(
        targetValue = backgroundColor,
        animationSpec = tween(durationMillis = 500), // 500ms 平滑过渡
        label = "backgroundColor"
    )

    // 紧急任务光晕动画：光晕大小呼吸
    val glowBreathingRadius: Float = if (isUrgent && !isExpired) {
        // The transition is created only inside this branch, so it exists only while the task is
        // urgent and not expired. When that state changes, it leaves composition and the radius
        // falls back to the fixed value below.
        val infiniteTransition = rememberInfiniteTransition(label = "urgentBreathing")
        // Each half runs 2500 ms with EaseInOutSine and then reverses, so one full grow-and-shrink
        // cycle of the radius between 4 and 6 dp takes 5000 ms.
        val animatedRadius by infiniteTransition.animateFloat(
            initialValue = 4f,
            targetValue = 6f,
            animationSpec = infiniteRepeatable(
                animation = tween(2500, easing = androidx.compose.animation.core.EaseInOutSine),
                repeatMode = RepeatMode.Reverse
            ),
            label = "glowBreathingRadius"
        )
        animatedRadius
    } else {
        // This is the same as the animation's start value, so cards that are not urgent keep a
        // glow at the breathing glow's smallest size.
        4f
    }

    // 使用动画后的背景色计算文字颜色，确保文字与背景同步过渡
    val textColor = TaskColors.getTextColorOnBackground(animatedBackgroundColor)
    // Both colors take the animated background rather than the target color, so during the 500 ms
    // transition the text follows the card instead of jumping ahead.
    val secondaryTextColor = TaskColors.getSecondaryTextColor(animatedBackgroundColor)

    // 根据模式调整圆角：全宽显示更大的圆角
    val cornerRadius = if (isFullWidth) 20.dp else 16.dp

    // The glow is drawn with negative offsets, outside the card's own bounds. With a base radius
    // of 4 dp, the outer layer extends 5.2 dp (4 × 1.3) on each side and the inner layer 4 dp.
    // Corner radii grow by the same amounts, for example 16 + 5.2 = 21.2 dp, so the curves stay
    // concentric. Elevation is zero, so the glow is the only edge effect.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // 绘制光晕效果
                val baseRadius = glowBreathingRadius.dp.toPx()

                // 绘制柔和的外发光层
                drawRoundRect(
                    color = animatedBackgroundColor.copy(alpha = 0.06f),
                    topLeft = Offset(-baseRadius * 1.3f, -baseRadius * 1.3f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width + baseRadius * 2.6f,
                        size.height + baseRadius * 2.6f
                    ),
                    cornerRadius = CornerRadius(
                        cornerRadius.toPx() + baseRadius * 1.3f,
                        cornerRadius.toPx() + baseRadius * 1.3f
                    )
                )

                // 绘制更强的内层光晕
                drawRoundRect(
                    color = animatedBackgroundColor.copy(alpha = 0.13f),
                    topLeft = Offset(-baseRadius, -baseRadius),
                    size = androidx.compose.ui.geometry.Size(
                        size.width + baseRadius * 2f,
                        size.height + baseRadius * 2f
                    ),
                    cornerRadius = CornerRadius(
                        cornerRadius.toPx() + baseRadius,
                        cornerRadius.toPx() + baseRadius
                    )
                )
            },
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = animatedBackgroundColor // 使用动画颜色
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 内容（使用Q弹字体）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = if (isFullWidth) 24.dp else 16.dp,
                        vertical = if (isFullWidth) 24.dp else 18.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 记录文字是否超出容器（用于显示渐隐效果）
                var isTextOverflowing by remember { mutableStateOf(false) }

                // 文字内容容器（相对定位，用于渐隐遮罩）
                Box(
                    modifier = Modifier
                ) {
                    // 文字内容 - 应用 Q 弹字体（霞鹜文楷）
                    Text(
                        text = task.content,
                        style = if (isFullWidth) {
                            // Full width allows 3 lines at a 30 sp line height, so the text block
                            // is at most about 90 sp tall.
                            MaterialTheme.typography.bodyLarge.copy(
                                fontFamily = lxgwWenKaiFamily,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.3.sp,
                                lineHeight = 30.sp
                            )
                        } else {
                            // The compact mode allows 6 lines at a 22 sp line height, so the text
                            // block is at most about 132 sp tall.
                            MaterialTheme.typography.bodyMedium.copy(
                                fontFamily = lxgwWenKaiFamily,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp,
                                lineHeight = 22.sp
                            )
                        },
                        color = if (isExpired) textColor.copy(alpha = 0.85f) else textColor,
                        maxLines = if (isFullWidth) 3 else 6,
                        overflow = TextOverflow.Clip,
                        onTextLayout = { textLayoutResult ->
                            // 检测是否有文字超出容器
                            isTextOverflowing = textLayoutResult.hasVisualOverflow
                        }
                    )

                    // 底部渐隐遮罩（仅在文字超出时显示）
                    if (isTextOverflowing) {
                        // matchParentSize makes the overlay cover exactly the Text's box, and
                        // because it comes after the Text it is drawn on top. It appears only
                        // after a layout pass has set isTextOverflowing, which means one
                        // recomposition after the first layout.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .drawBehind {
                                    // 从底部开始渐隐效果，柔化视觉瑕疵和破界
                                    val fadeHeight = size.height * 0.25f // 渐隐区域占25%高度
                                    // The gradient covers the bottom 25%: for a text box 132 px
                                    // tall, it fades from y = 99 to y = 132. Above startY the
                                    // gradient clamps to its first color, transparent, so the
                                    // upper 75% of the text is not covered.
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            colors = listOf(
                                                Color.Transparent,
                                                animatedBackgroundColor // 平滑渐变到背景色
                                            ),
                                            startY = size.height - fadeHeight,
                                            endY = size.height
                                        )
                                    )
                                }
                        )
                    }
                }

                // The gap matches the mode: 16 dp in full width and 12 dp in compact.
                Spacer(modifier = Modifier.height(if (isFullWidth) 16.dp else 12.dp))

                // 时间信息和附件标识
                TimeInfo(
                    task = task,
                    textColor = secondaryTextColor,
                    isExpired = isExpired,
                    isUrgent = isUrgent,
                    isFullWidth = isFullWidth,
                    hasAttachment = task.attachmentPath != null
                )
            }
        }
    }
}

/**
 * 时间信息行
 * 显示剩余时间或过期标识，以及附件标识（如果有）
 */
@Composable
private fun TimeInfo(
    task: Task,
    textColor: Color,
    isExpired: Boolean,
    isUrgent: Boolean,
    isFullWidth: Boolean = false,
    hasAttachment: Boolean = false
) {
    // This is the same composition local that TaskCard reads, so the time text uses the same
    // moment as the card's color and state.
    val currentTime = LocalSimulatedTime.current
    val remainingMillis = task.remainingTimeMillis(currentTime)

    // Expiry is checked first, so a task that is both expired and urgent shows the overdue prefix.
    // The urgent branch and the default branch produce the same text, so urgency does not change
    // what is shown here.
    val timeText = when {
        isExpired -> {
            // 已过期：显示"已过期 + 时间"
            val overdue = -remainingMillis
            // formatDuration takes the absolute value anyway, so the negation does not change the
            // number shown. For example, 2 days and 3 hours overdue gives "已过期 2天".
            val overdueText = formatDuration(overdue)
            "已过期 $overdueText"
        }
        isUrgent -> {
            val timeText = formatDuration(remainingMillis)
            "$timeText"
        }
        else -> {
            val timeText = formatDuration(remainingMillis)
            timeText
        }
    }

    // SpaceBetween keeps the time at the start and pushes the attachment icon to the far end.
    // Without an attachment, only the time text is shown.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 剩余时间（使用细字重 Medium）- 降低透明度让它更低调
        Text(
            text = timeText,
            style = MaterialTheme.typography.bodySmall.copy(
                fontWeight = FontWeight.Medium,
                fontSize = if (isFullWidth) 14.sp else 11.sp
            ),
            color = textColor.copy(alpha = 0.5f)
        )

        // 附件标识（仅在有附件时显示）- 降低透明度让它更低调
        if (hasAttachment) {
            // The icon stays 16 dp in both modes, while the time text next to it switches between
            // 14 sp and 11 sp.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "有附件",
                modifier = Modifier.size(16.dp),
                tint = textColor.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * 格式化时长为人性化显示
 * @param millis 毫秒数
 * @return 格式化后的时长字符串
 *
 * 显示规则：
 * - 至少1天：显示"X天"（如：5天）
 * - 至少1小时：显示"X小时"（如：4小时）
 * - 不足1小时：显示"1h"
 */
private fun formatDuration(millis: Long): String {
    // For Long.MIN_VALUE the absolute value is still negative. The day and hour counts are then
    // not positive, so the result falls through to "1h".
    val absolute = kotlin.math.abs(millis) // 使用绝对值处理负数
    // toDays truncates, so 47 h 59 min counts as 1 day and shows "1天".
    val days = TimeUnit.MILLISECONDS.toDays(absolute)
    // This value is only used when days is 0, which means it is already below 24 and the modulo
    // does not change it. For example, 5 h 30 min gives "5小时".
    val hours = TimeUnit.MILLISECONDS.toHours(absolute) % 24

    // Only the largest whole unit is shown: any positive day count hides the hours, and anything
    // under one hour, including zero, shows "1h".
    return when {
        days > 0 -> "${days}天"
        hours > 0 -> "${hours}小时"
        else -> "1h" // 极简的小时显示
    }
}
