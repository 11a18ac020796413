package com.mirovel.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mirovel.ui.components.CreateTaskBottomSheet

/**
 * Receiver screen that shows the Create Task bottom sheet pre-filled
 * with shared text/images from another app.
 */
@Composable
private fun ShareReceiverScreen(
    shareData: ShareData,
    viewModel: ShareReceiverViewModel,
    onDismiss: () -> Unit,
    onTaskCreated: () -> Unit,
) {
    // Collect task creation events
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and runs while the screen stays composed.
        viewModel.taskCreated.collect {
            onTaskCreated()
        }
    }

    // Join the shared image URIs into a comma-separated attachment string
    val imageUris = shareData.imageUris
    // Keyed on imageUris, so the string is rebuilt only when the list changes. An empty list gives
    // null rather than an empty string, so no attachment is pre-filled. Two URIs become
    // "uriA,uriB".
    val attachmentPaths = remember(imageUris) {
        if (imageUris.isEmpty()) null else imageUris.joinToString(",") { it.toString() }
    }

    // Semi-transparent overlay behind the bottom sheet
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.TopStart,
    ) {
        CreateTaskBottomSheet(
            visible = true,
            onDismiss = onDismiss,
            onCreateTask = { content, duration, attachmentPaths ->
                viewModel.createTask(content, duration, attachmentPaths)
            },
            prefillContent = shareData.text,
            prefillAttachmentPaths = attachmentPaths, // Pre-fill attachment paths from shared image
        )
    }
}
