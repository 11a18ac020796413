/*
 * Receives text and images shared from other apps and shows the task-creation bottom sheet
 * pre-filled with them over a dimmed backdrop. onCreate turns the launching intent into a
 * ShareData once, before setContent, so the screen works from that fixed snapshot. Submitting the
 * sheet calls the view model's createTask, and the activity finishes either when its taskCreated
 * flow emits or when the sheet is dismissed.
 */
package com.mirovel.ui.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.IntentCompat
import com.mirovel.ui.components.CreateTaskBottomSheet
import com.mirovel.ui.theme.TimeFlowTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * 接收其他应用分享的文字和图片（SEND / SEND_MULTIPLE），用它们预填创建念头的底部弹窗。
 * 创建完成或关闭弹窗都会结束这个 Activity。
 */
@AndroidEntryPoint(ComponentActivity::class)
class ShareReceiverActivity : Hilt_ShareReceiverActivity() {

    private val viewModel: ShareReceiverViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareData = readShareData(intent)
        setContent {
            TimeFlowTheme {
                ShareReceiverScreen(
                    shareData = shareData,
                    viewModel = viewModel,
                    onDismiss = { finish() },
                    onTaskCreated = { finish() },
                )
            }
        }
    }

    private fun readShareData(intent: Intent): ShareData {
        // A missing EXTRA_TEXT becomes an empty string, so prefilledContent never receives null.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // Streams are taken only for image types; a text share may carry a file stream instead.
        val isImage = intent.type?.startsWith("image/") == true
        // For example, an image/png SEND_MULTIPLE carrying two URIs, one of them null, yields a
        // one-element list, while an image SEND without EXTRA_STREAM yields an empty list.
        val imageUris: List<Uri> = when {
            !isImage -> emptyList()
            intent.action == Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            intent.action == Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.filterNotNull().orEmpty()
            else -> emptyList()
        }
        return ShareData(text = text, imageUris = imageUris)
    }
}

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
        // LaunchedEffect is keyed on Unit, so this collection starts once and is not restarted by
        // recomposition, and each emission finishes the activity.
        viewModel.taskCreated.collect {
            onTaskCreated()
        }
    }

    // Join the shared image URIs into a comma-separated attachment string
    val imageUris = shareData.imageUris
    // Two URIs u1 and u2 become "u1,u2". No URIs give null rather than an empty string, so the
    // sheet gets no attachment pre-fill.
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
        // The lambda's attachmentPaths parameter shadows the local pre-filled string, so
        // createTask receives whatever the sheet passes back.
        CreateTaskBottomSheet(
            visible = true,
            onDismiss = onDismiss,
            onCreateTask = { content, duration, attachmentPaths ->
                viewModel.createTask(content, duration, attachmentPaths)
            },
            prefilledContent = shareData.text,
            prefilledAttachmentPaths = attachmentPaths, // Pre-fill attachment paths from shared image
        )
    }
}
