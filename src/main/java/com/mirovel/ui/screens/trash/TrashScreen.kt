package com.mirovel.ui.screens.trash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.mirovel.data.model.Task
import com.mirovel.ui.components.SubScreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 回收站里的念头保留多久（ReminderWorker 清理 7 天前放下的念头） */
private const val TRASH_KEEP_MILLIS = 7 * 24 * 60 * 60 * 1000L

/**
 * 回收站：按月列出放下的念头，可恢复、彻底放下或一键清空。
 */
@Composable
fun TrashScreen(
    onBack: () -> Unit,
    viewModel: TrashViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    var showEmptyConfirm by remember { mutableStateOf(false) }
    val dateFormat = remember { SimpleDateFormat("M月d日 HH:mm", Locale.CHINESE) }

    SubScreen(
        title = "回收站",
        onBack = onBack,
        backIcon = ComposableSingletons.backIconFirst,
        actions = {
            if (uiState.deletedTasks.isNotEmpty()) {
                TextButton(onClick = { showEmptyConfirm = true }) {
                    Text("清空回收站", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    ) {

        if (uiState.deletedTasks.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "回收站是空的\n放下的念头会在这里停留 7 天",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(key = "hint") {
                    Text(
                        text = "放下的念头会在 7 天后自动清除，共 ${uiState.deletedTasks.size} 个",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                uiState.monthGroups.forEach { group ->
                    item(key = "month_${group.key}") {
                        Text(
                            text = group.month,
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    items(group.tasks, key = { it.id }) { task ->
                        TrashTaskItem(
                            task = task,
                            dateFormat = dateFormat,
                            onRestore = { viewModel.restoreTask(task) },
                            onDiscard = { viewModel.permanentlyDelete(task) }
                        )
                    }
                }
            }
        }
    }

    if (showEmptyConfirm) {
        AlertDialog(
            onDismissRequest = { showEmptyConfirm = false },
            title = { Text("清空回收站") },
            text = { Text("回收站里的 ${uiState.deletedTasks.size} 个念头将被彻底删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.emptyTrash()
                    showEmptyConfirm = false
                }) {
                    Text("清空", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEmptyConfirm = false }) {
                    Text("取消")
                }
            }
        )
    }
}

@Composable
private fun TrashTaskItem(
    task: Task,
    dateFormat: SimpleDateFormat,
    onRestore: () -> Unit,
    onDiscard: () -> Unit
) {
    val deletedAt = task.deletedAt
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = task.content,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
            if (deletedAt != null) {
                Spacer(modifier = Modifier.height(4.dp))
                val daysLeft = ((deletedAt + TRASH_KEEP_MILLIS - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L))
                    .coerceAtLeast(0)
                Text(
                    text = "放下于 ${dateFormat.format(Date(deletedAt))} · ${daysLeft} 天后自动清除",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FilledTonalButton(
                    onClick = onRestore,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletons.restoreButtonContent
                )
                OutlinedButton(
                    onClick = onDiscard,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletons.discardButtonContent
                )
            }
        }
    }
}
