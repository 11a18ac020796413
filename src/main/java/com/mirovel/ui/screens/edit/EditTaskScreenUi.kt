package com.mirovel.ui.screens.edit

// This file is not named EditTaskScreen.kt: the Compose compiler would name its own singletons
// class for that file ComposableSingletons$EditTaskScreenKt, which is already checked in.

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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import coil.compose.AsyncImage
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.components.SwipeBackContainer
import com.mirovel.ui.components.TimeSlider
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily

private const val MAX_IMAGES = 3

/**
 * 编辑念头页面：路由中的 taskId 由 EditTaskViewModel 读取
 * - 修改正文、期限、图片
 * - 保存后返回；直接离开时静默保存
 */
@Composable
fun EditTaskScreen(
    onBack: () -> Unit,
    onTaskUpdated: () -> Unit,
    viewModel: EditTaskViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val task by viewModel.task.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val error by viewModel.error.collectAsState()

    // The state holders themselves are handed to the exit-save effect, which reads them at disposal.
    val hasInitializedState: MutableState<Boolean> = remember { mutableStateOf(false) }
    var hasInitialized by hasInitializedState
    val contentState: MutableState<String> = remember { mutableStateOf("") }
    var content by contentState
    val imagePathsState: MutableState<MutableList<String>> = remember { mutableStateOf<MutableList<String>>(mutableListOf()) }
    var imagePaths by imagePathsState
    val selectedDurationState: MutableIntState = remember { mutableIntStateOf(7) }
    var selectedDuration by selectedDurationState

    var previewImagePath by remember { mutableStateOf<String?>(null) }
    var showPermissionDialog by remember { mutableStateOf(false) }

    // 念头加载完成后填入编辑状态（只填一次）
    LaunchedEffect(task) {
        val loaded = task
        if (loaded != null && !hasInitialized) {
            content = loaded.content
            selectedDuration = loaded.durationDays
            imagePaths = loaded.attachmentPath?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.toMutableList() ?: mutableListOf()
            hasInitialized = true
        }
    }

    // 保存成功后返回
    LaunchedEffect(Unit) {
        viewModel.taskSaved.collect(`EditTaskScreenKt$EditTaskScreen$3$1$1`(onTaskUpdated))
    }

    // 离开页面时静默保存
    DisposableEffect(Unit) {
        `EditTaskScreenKt$EditTaskScreen$lambda$23$0$$inlined$onDispose$1`(
            viewModel,
            hasInitializedState,
            contentState,
            imagePathsState,
            selectedDurationState
        )
    }

    // 图片选择器（多选），超出 3 张的部分截掉
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_IMAGES)
    ) { uris ->
        if (uris.isNotEmpty()) {
            val available = MAX_IMAGES - imagePaths.size
            imagePaths = (imagePaths + uris.take(available).map { it.toString() }).toMutableList()
        }
    }

    // 语音识别，离开页面时释放录音资源
    val audioRecordManager = remember { AudioRecordManager(context) }
    val isRecording by audioRecordManager.isRecording.collectAsState()
    val volumeLevel by audioRecordManager.volumeLevel.collectAsState()
    val realtimeText by audioRecordManager.realtimeText.collectAsState()

    DisposableEffect(Unit) {
        `EditTaskScreenKt$EditTaskScreen$lambda$31$0$$inlined$onDispose$1`(audioRecordManager)
    }

    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) audioRecordManager.startRecording() else showPermissionDialog = true
    }

    // 录音开始前已有的文本，转录结果接在其后
    var preRecordText by remember { mutableStateOf("") }

    LaunchedEffect(realtimeText) {
        if (realtimeText.isNotBlank()) {
            content = if (preRecordText.isBlank()) realtimeText else preRecordText + realtimeText
        }
    }

    LaunchedEffect(isRecording) {
        if (isRecording) {
            preRecordText = content
        }
    }

    val animatedBgColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "editBgColor"
    )
    val inputBgColor = animatedBgColor.copy(alpha = 0.08f)

    SwipeBackContainer(onSwipeBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // ── 顶栏 ──────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBack,
                    content = `ComposableSingletons$EditTaskScreenKt`.`getLambda$_1077997488$app_debug`()
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "编辑念头",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            val loadedTask = task
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (loadedTask == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = error ?: "念头不存在",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                ) {
                    Spacer(modifier = Modifier.height(12.dp))

                    // ── 输入框 ──────────────────────────────
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = inputBgColor,
                        tonalElevation = 0.dp
                    ) {
                        Column(modifier = Modifier.padding(24.dp)) {
                            val cursorColor = Color(
                                red = (animatedBgColor.red * 0.7f).coerceIn(0f, 1f),
                                green = (animatedBgColor.green * 0.7f).coerceIn(0f, 1f),
                                blue = (animatedBgColor.blue * 0.7f).coerceIn(0f, 1f),
                                alpha = 1f
                            )
                            BasicTextField(
                                value = content,
                                onValueChange = { content = it },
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
                                        innerTextField()
                                    }
                                }
                            )

                            Spacer(modifier = Modifier.height(12.dp))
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
                                    items(imagePaths.size) { idx ->
                                        EditImageThumbnail(
                                            imagePath = imagePaths[idx],
                                            onClick = { previewImagePath = imagePaths[idx] },
                                            onRemove = {
                                                imagePaths = imagePaths.toMutableList().apply { removeAt(idx) }
                                            }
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

                                val micScale by animateFloatAsState(
                                    targetValue = if (isRecording) 1.0f + (volumeLevel * 0.2f) else 1.0f,
                                    animationSpec = tween(durationMillis = 100),
                                    label = "micScale"
                                )
                                Surface(
                                    onClick = {
                                        if (isRecording) {
                                            audioRecordManager.stopRecording()
                                        } else if (audioRecordManager.hasPermission()) {
                                            audioRecordManager.startRecording()
                                        } else {
                                            micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                                        }
                                    },
                                    modifier = Modifier.size(34.dp),
                                    shape = CircleShape,
                                    color = if (isRecording) Color(0xFF2E7D32).copy(alpha = 0.25f) else Color.Transparent
                                ) {
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .graphicsLayer { scaleX = micScale; scaleY = micScale }
                                    ) {
                                        Icon(
                                            imageVector = if (isRecording) Icons.Default.Mic else Icons.Default.MicNone,
                                            contentDescription = if (isRecording) "停止录音" else "语音输入",
                                            modifier = Modifier.size(20.dp),
                                            tint = if (isRecording) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // ── 期限选择 ──────────────────────────────
                    TimeSlider(selectedDuration, { selectedDuration = it }, Modifier, false)

                    Spacer(modifier = Modifier.height(24.dp))

                    // ── 保存按钮 ──────────────────────────────
                    val buttonColor by animateColorAsState(
                        targetValue = if (content.isNotBlank()) animatedBgColor else MaterialTheme.colorScheme.surfaceVariant,
                        animationSpec = tween(200),
                        label = "saveButtonColor"
                    )
                    val buttonTextColor = if (content.isNotBlank()) {
                        TaskColors.getTextColorOnBackground(animatedBgColor)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Button(
                        onClick = {
                            if (content.isNotBlank()) {
                                // 多张图片以逗号拼接，无图片时为 null
                                val imagePathsStr = if (imagePaths.isNotEmpty()) imagePaths.joinToString(",") else null
                                viewModel.updateTask(content.trim(), selectedDuration, imagePathsStr)
                            }
                        },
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

                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        }
    }

    // 保存失败等错误（念头已加载时）
    val errorMessage = error
    if (task != null && errorMessage != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.clearError() },
                    content = `ComposableSingletons$EditTaskScreenKt`.`getLambda$_1592714120$app_debug`()
                )
            },
            text = { Text(errorMessage) }
        )
    }

    // 麦克风权限被拒绝
    if (showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showPermissionDialog = false },
                    content = `ComposableSingletons$EditTaskScreenKt`.`getLambda$_1592714120$app_debug`()
                )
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
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                AsyncImage(
                    model = path,
                    contentDescription = "图片预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                IconButton(
                    onClick = { previewImagePath = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(16.dp),
                    content = `ComposableSingletons$EditTaskScreenKt`.`getLambda$306428383$app_debug`()
                )
            }
        }
    }
}

/**
 * 附件缩略图（点按预览，右上角移除）
 */
@Composable
private fun EditImageThumbnail(
    imagePath: String,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    Box(modifier = Modifier.size(80.dp)) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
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
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 4.dp, y = (-4).dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onRemove)
        ) {
            `ComposableSingletons$EditTaskScreenKt`.`getLambda$1435241772$app_debug`()()
        }
    }
}
