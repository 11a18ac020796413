/*
 * Supplies the input pieces shared by the thought screens: the text card with images and voice
 * input, the save button and the thumbnail tile. The card keeps no copy of the text or the image
 * list. It reads both from its parameters and sends every change through onContentChange and
 * onImagePathsChange, so the calling screen owns them. Picked images are copied off the main
 * thread and appended as paths, each thumbnail removes itself by index, and speech from
 * AudioRecordManager is written into the text as it arrives. The dialogs for a refused microphone
 * permission and for the full-size image are local state of the card.
 */
package com.mirovel.ui.screens.create

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily
import com.mirovel.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps attachments everywhere: it sets the picker's selection limit, the trimming of picked items,
 * whether the add button shows and the add button's counter.
 */
internal const val MAX_IMAGES = 3

/**
 * The input card shared by the create and edit screens: the text field, the thumbnails of up to
 * three images (tap to preview, corner to remove), the photo and mic buttons, with the picker, the
 * microphone permission and the full-size preview behind them. Recognised speech is appended to
 * the text there was when recording began. The icons and the dialog's button label come from each
 * screen's own ComposableSingletons.
 */
@Composable
internal fun ThoughtInputCard(
    content: String,
    onContentChange: (String) -> Unit,
    imagePaths: List<String>,
    onImagePathsChange: (List<String>) -> Unit,
    accentColor: Color,
    audioRecordManager: AudioRecordManager,
    micIcon: @Composable () -> Unit,
    removeIcon: @Composable () -> Unit,
    closeIcon: @Composable () -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit
) {
    // Non-null while the full-screen preview is open. Tapping a thumbnail sets it, and the
    // dialog's close button or a dismissal clears it.
    var previewImagePath by remember { mutableStateOf<String?>(null) }
    // Set only when the runtime permission request comes back refused.
    var showPermissionDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Tied to this composition, so an unfinished image copy is cancelled if the card leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // 图片选择器（多选），超出 3 张的部分截掉；选中的图片复制到应用私有目录，
    // 因为选择器给的 URI 在进程结束后就读不到了。已有的路径不再复制。
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_IMAGES)
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The picker allows MAX_IMAGES picks whatever is already attached, so the count is
            // trimmed here. For example, with 2 images attached and 3 picked, available is 1 and
            // only the first URI is copied.
            val available = MAX_IMAGES - imagePaths.size
            scope.launch {
                // File copying runs on the IO dispatcher so that it does not block the UI thread.
                val copied = withContext(Dispatchers.IO) {
                    // The URIs go in as one comma-separated string, and the result is read back
                    // the same way below.
                    ImageUtils.copyImageToInternalStorage(context, uris.take(available).joinToString(","))
                }
                // A null result leaves the list unchanged; otherwise the new paths are added after
                // the existing ones.
                copied?.let { onImagePathsChange(imagePaths + it.split(",")) }
            }
        }
    }

    // These three flows drive the card: the recording state for the mic button, the volume for its
    // pulse and the running transcript for the text.
    val isRecording by audioRecordManager.isRecording.collectAsState()
    val volumeLevel by audioRecordManager.volumeLevel.collectAsState()
    val realtimeText by audioRecordManager.realtimeText.collectAsState()

    // Requested only when hasPermission is false at the tap. A grant starts recording at once, and
    // a refusal opens the explanatory dialog.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) audioRecordManager.startRecording() else showPermissionDialog = true
    }

    // 录音开始前已有的文本，转录结果接在其后
    var preRecordText by remember { mutableStateOf("") }

    // Each transcript update replaces the text with the snapshot plus the whole transcript rather
    // than appending to it, so partial results overwrite each other. For example, a snapshot
    // "Notes: " and a transcript "buy milk" give "Notes: buy milk". A blank transcript changes
    // nothing, and a snapshot made only of spaces is dropped.
    LaunchedEffect(realtimeText) {
        if (realtimeText.isNotBlank()) {
            onContentChange(if (preRecordText.isBlank()) realtimeText else preRecordText + realtimeText)
        }
    }

    // Takes a snapshot of the text each time recording turns on, and turning recording off keeps
    // the snapshot. Text typed during recording is replaced at the next transcript update.
    LaunchedEffect(isRecording) {
        if (isRecording) {
            preRecordText = content
        }
    }

    // The card is tinted with 8% of the accent colour, so it follows the chosen duration.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = accentColor.copy(alpha = 0.08f),
        tonalElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            // Each channel is scaled to 70% for a darker cursor. For example, an accent of (1.0,
            // 0.6, 0.2) gives (0.7, 0.42, 0.14). The clamp keeps every channel in the 0–1 range
            // that Color requires.
            val cursorColor = Color(
                red = (accentColor.red * 0.7f).coerceIn(0f, 1f),
                green = (accentColor.green * 0.7f).coerceIn(0f, 1f),
                blue = (accentColor.blue * 0.7f).coerceIn(0f, 1f),
                alpha = 1f
            )
            // The test tag gives UI tests a fixed handle on the field.
            BasicTextField(
                value = content,
                onValueChange = onContentChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp)
                    .testTag("task_content_input"),
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = lxgwWenKaiFamily,
                    letterSpacing = 0.3.sp,
                    lineHeight = 26.sp
                ),
                cursorBrush = SolidColor(cursorColor),
                decorationBox = { innerTextField ->
                    Box {
                        // The hint shows only for truly empty text, so a single space hides it.
                        if (content.isEmpty()) {
                            Text(
                                text = "此刻，有什么在心里酝酿？",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontSize = 16.sp,
                                    fontFamily = lxgwWenKaiFamily,
                                    lineHeight = 26.sp
                                )
                            )
                        }
                        // Drawn after the hint, so the typed text and the cursor sit on top of it.
                        innerTextField()
                    }
                }
            )

            Spacer(modifier = Modifier.height(12.dp))
            // String.length counts UTF-16 units, so a character outside the Basic Multilingual
            // Plane counts as two.
            Text(
                text = "${content.length} 字",
                modifier = Modifier.align(Alignment.End),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp)
            )
            Spacer(modifier = Modifier.height(12.dp))

            // ── 图片预览 ──────────────────────────
            if (imagePaths.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by position. Removal copies the list, drops that index and
                    // hands the new list up, so the caller's list is never mutated.
                    items(imagePaths.size) { idx ->
                        ImageThumbnail(
                            imagePath = imagePaths[idx],
                            onClick = { previewImagePath = imagePaths[idx] },
                            onRemove = { onImagePathsChange(imagePaths.toMutableList().apply { removeAt(idx) }) },
                            removeIcon = removeIcon
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // ── 附件按钮 + 语音按钮 ──────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The add button disappears at MAX_IMAGES, and the spacer below keeps the mic on
                // the right under SpaceBetween.
                if (imagePaths.size < MAX_IMAGES) {
                    Surface(
                        onClick = {
                            imagePickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        modifier = Modifier.height(34.dp),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.08f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "\uD83D\uDCCE", fontSize = 13.sp)
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = "添加照片 (${imagePaths.size}/$MAX_IMAGES)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                } else {
                    Spacer(modifier = Modifier.width(1.dp))
                }

                // 录音时按音量放大
                val micScale by animateFloatAsState(
                    targetValue = if (isRecording) 1.0f + (volumeLevel * 0.2f) else 1.0f,
                    animationSpec = tween(durationMillis = 100),
                    label = "micScale"
                )
                // One tap target covers all three states: it stops while recording, starts when
                // permission is held and otherwise asks for permission.
                Surface(
                    onClick = {
                        if (isRecording) {
                            audioRecordManager.stopRecording()
                        } else if (audioRecordManager.hasPermission()) {
                            audioRecordManager.startRecording()
                        } else {
                            // The result arrives in micPermissionLauncher's callback, which starts
                            // recording or shows the dialog.
                            micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = if (isRecording) "停止录音" else "语音输入" }
                        .graphicsLayer { scaleX = micScale; scaleY = micScale },
                    shape = CircleShape,
                    color = if (isRecording) TaskColors.skyLight.copy(alpha = 0.25f) else Color.Transparent,
                    content = micIcon
                )
            }
        }
    }

    // 麦克风权限被拒绝
    if (showPermissionDialog) {
        // Both dismissing and confirming only close the dialog; neither one opens the system
        // settings.
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = { showPermissionDialog = false }, content = confirmLabel)
            },
            title = { Text("需要麦克风权限") },
            text = { Text("请在系统设置中允许录音权限后再使用语音输入") }
        )
    }

    // 图片大图预览
    previewImagePath?.let { path ->
        Dialog(
            onDismissRequest = { previewImagePath = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Fills the whole screen because the dialog turns off the platform default width.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Fit shows the whole image letterboxed on black, unlike the cropped thumbnail.
                AsyncImage(
                    model = path,
                    contentDescription = "图片预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // statusBarsPadding keeps the close button below the status bar.
                IconButton(
                    onClick = { previewImagePath = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(16.dp),
                    content = closeIcon
                )
            }
        }
    }
}

/**
 * 保存按钮：有正文时取期限的颜色，保存中显示进度
 */
@Composable
internal fun SaveThoughtButton(
    content: String,
    isSaving: Boolean,
    accentColor: Color,
    onSave: () -> Unit
) {
    // Blank text gives the neutral surface colour. Once there is text, the button fades over 200
    // ms to the accent colour.
    val buttonColor by animateColorAsState(
        targetValue = if (content.isNotBlank()) accentColor else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(200),
        label = "saveButtonColor"
    )
    // TaskColors derives the text colour from the accent, so the text stays readable on it.
    val buttonTextColor = if (content.isNotBlank()) {
        TaskColors.getTextColorOnBackground(accentColor)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // onClick checks for text again, and enabled also turns off while saving. The disabled colours
    // reuse the active container, so the button keeps its colour with faded text and does not turn
    // grey.
    Button(
        onClick = { if (content.isNotBlank()) onSave() },
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        enabled = content.isNotBlank() && !isSaving,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = buttonColor,
            contentColor = buttonTextColor,
            disabledContainerColor = buttonColor,
            disabledContentColor = buttonTextColor.copy(alpha = 0.5f)
        )
    ) {
        // During a save, a spinner in the text colour replaces the label.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = buttonTextColor,
                strokeWidth = 2.dp
            )
        } else {
            Text("保存", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * 附件缩略图（点按预览，右上角移除）
 */
@Composable
private fun ImageThumbnail(
    imagePath: String,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    removeIcon: @Composable () -> Unit
) {
    // A fixed 80 dp tile, with the remove badge placed against its top-end corner.
    Box(modifier = Modifier.size(80.dp)) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // Crop fills the square, and clipping before clickable keeps the ripple inside the
            // rounded corners.
            AsyncImage(
                model = imagePath,
                contentDescription = "附件图片",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onClick),
                contentScale = ContentScale.Crop
            )
        }
        // Offset 4 dp up and to the right, so the badge overhangs the tile's corner. The dark
        // circle keeps the icon visible on any image.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 4.dp, y = (-4).dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onRemove)
        ) {
            removeIcon()
        }
    }
}
