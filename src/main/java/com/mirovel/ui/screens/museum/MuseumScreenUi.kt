package com.mirovel.ui.screens.museum

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.mirovel.data.model.Task
import com.mirovel.ui.components.SubScreen
import com.mirovel.ui.theme.TaskColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 念头博物馆：完成统计、成就进度和按月分组的完成记录。
 *
 * The file is not named MuseumScreen.kt: the Compose compiler would name its singletons class
 * ComposableSingletons$MuseumScreenKt, which the checked-in ComposableSingletons.MuseumScreenKt is.
 */
@Composable
fun MuseumScreen(
    onBack: () -> Unit,
    viewModel: MuseumViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val unlockedCount = uiState.achievements.count { it.isUnlocked }
    val dateFormat = remember { SimpleDateFormat("M月d日", Locale.CHINESE) }
    val horizontalPadding = 20.dp

    SubScreen(title = "念头博物馆", onBack = onBack, backIcon = ComposableSingletons.MuseumScreenKt.backIcon) {

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item(key = "stats") {
                StatsGrid(uiState.stats, Modifier.padding(horizontal = horizontalPadding))
            }

            item(key = "achievements_title") {
                SectionTitle(
                    "成就 $unlockedCount/${uiState.achievements.size}",
                    Modifier.padding(start = horizontalPadding, top = 8.dp, end = horizontalPadding)
                )
            }
            items(uiState.achievements, key = { it.id }) { achievement ->
                AchievementItem(achievement, Modifier.padding(horizontal = 20.dp))
            }

            item(key = "records_title", content = ComposableSingletons.MuseumScreenKt.recordsTitle)
            if (uiState.monthGroups.isEmpty()) {
                item(key = "records_empty") {
                    Text(
                        text = "还没有完成的念头，完成一个就会收进这里",
                        modifier = Modifier.padding(horizontal = horizontalPadding),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            uiState.monthGroups.forEach { group ->
                item(key = "month_${group.key}") {
                    MonthHeader(group, Modifier.padding(start = horizontalPadding, top = 4.dp, end = horizontalPadding))
                }
                items(group.tasks, key = { it.id }) { task ->
                    CompletedTaskItem(task, dateFormat, Modifier.padding(horizontal = 20.dp))
                }
            }
        }
    }
}

@Composable
private fun StatsGrid(stats: MuseumStats, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatItem("累计完成", stats.totalCompleted.toString(), TaskColors.coralDark, Modifier.weight(1f))
            StatItem("本月完成", stats.thisMonthCompleted.toString(), TaskColors.mintDark, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatItem("最长连续", "${stats.longestStreak} 天", TaskColors.skyDark, Modifier.weight(1f))
            StatItem("提前完成率", "${stats.earlyCompletionRate}%", TaskColors.amberDark, Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatItem(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(16.dp),
        color = color.copy(alpha = 0.12f)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = color)
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun tierColor(tier: AchievementTier): Color = when (tier) {
    AchievementTier.BRONZE -> Color(0xFFCD7F32)
    AchievementTier.SILVER -> Color(0xFFC0C0C0)
    AchievementTier.GOLD -> Color(0xFFFFD700)
}

@Composable
private fun AchievementItem(achievement: Achievement, modifier: Modifier = Modifier) {
    val lockedColor = Color(0xFF9E9E9E)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(16.dp),
        color = if (achievement.isUnlocked) {
            achievement.colorLight.copy(alpha = 0.18f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        }
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (achievement.isUnlocked) achievement.colorDark else lockedColor.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(achievement.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(achievement.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        achievement.tier.label,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (achievement.isUnlocked) tierColor(achievement.tier) else lockedColor
                    )
                }
                Text(
                    achievement.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { achievement.progress },
                        modifier = Modifier.weight(1f),
                        color = if (achievement.isUnlocked) achievement.colorDark else lockedColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (achievement.isUnlocked) {
                            "已解锁"
                        } else {
                            "${achievement.currentValue.coerceAtMost(achievement.targetValue)}/${achievement.targetValue}"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun MonthHeader(group: MonthGroup, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(group.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            "${group.count} 个",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun CompletedTaskItem(task: Task, dateFormat: SimpleDateFormat, modifier: Modifier = Modifier) {
    val completedAt = task.completedAt
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(TaskColors.getColorSchemeDark(task.durationDays))
            )
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(
                    task.content,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = buildString {
                        if (completedAt != null) append("完成于 ${dateFormat.format(Date(completedAt))} · ")
                        append("${task.durationDays} 天期限")
                        if (completedAt != null && completedAt < task.deadlineAt) append(" · 提前完成")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
