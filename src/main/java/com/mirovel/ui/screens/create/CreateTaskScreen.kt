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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import coil.compose.AsyncImage
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.components.SoundEffectManager
import com.mirovel.ui.components.SwipeBackContainer
import com.mirovel.ui.components.TimeSlider
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily

private const val MAX_IMAGES = 3

/**
 * 创建念头页面
 * - 输入框（可由语音预填）
 * - 语音录入
 * - 期限选择
 * - 图片附件（最多 3 张）
 */
@Composable
fun CreateTaskScreen(
    onBack: () -> Unit,
    onTaskSaved: () -> Unit,
    voiceText: String? = null,
    viewModel: CreateTaskViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val isCreating by viewModel.isCreating.collectAsState()

    var content by remember { mutableStateOf(voiceText ?: "") }
    var selectedDuration by remember { mutableIntStateOf(7) }
    var showDurationPicker by remember { mutableStateOf(false) }
    var imagePaths by remember { mutableStateOf(emptyList<String>()) }
    var previewImagePath by remember { mutableStateOf<String?>(null) }
    var showPermissionDialog by remember { mutableStateOf(false) }

    // 音效：创建成功后播放，离开页面时释放
    val soundEffectManager = remember { SoundEffectManager(context) }
    DisposableEffect(Unit) {
        SoundEffectReleaser(soundEffectManager)
    }

    // 创建成功：播放音效并返回
    LaunchedEffect(Unit) {
        viewModel.taskCreated.collect(TaskCreatedCollector(soundEffectManager, onTaskSaved))
    }

    // 图片选择器（多选），超出 3 张的部分截掉
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_IMAGES)
    ) { uris ->
        if (uris.isNotEmpty()) {
            val available = MAX_IMAGES - imagePaths.size
            imagePaths = imagePaths + uris.take(available).map { it.toString() }
        }
    }

    // 语音识别，离开页面时释放录音资源
    val audioRecordManager = remember { AudioRecordManager(context) }
    val isRecording by audioRecordManager.isRecording.collectAsState()
    val volumeLevel by audioRecordManager.volumeLevel.collectAsState()
    val realtimeText by audioRecordManager.realtimeText.collectAsState()

    DisposableEffect(Unit) {
        AudioRecordReleaser(audioRecordManager)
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

    // 动态取色：随期限变化
    val animatedBgColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "createBgColor"
    )
    val inputBgColor = animatedBgColor.copy(alpha = 0.08f)

    SwipeBackContainer(onSwipeBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            // ── 顶栏 ──────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, content = lambda6)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "新的念头",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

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
                                CreateImageThumbnail(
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

                        // 录音时按音量放大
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
                            modifier = Modifier
                                .size(44.dp)
                                .semantics { contentDescription = if (isRecording) "停止录音" else "语音输入" }
                                .graphicsLayer { scaleX = micScale; scaleY = micScale },
                            shape = CircleShape,
                            color = if (isRecording) TaskColors.skyLight.copy(alpha = 0.25f) else Color.Transparent
                        ) {
                            lambda1()
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── 期限选择 ──────────────────────────────
            Surface(
                onClick = { showDurationPicker = !showDurationPicker },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.06f),
                content = lambda4
            )
            if (showDurationPicker) {
                Spacer(modifier = Modifier.height(16.dp))
                TimeSlider(selectedDuration, { selectedDuration = it }, Modifier, false)
            }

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
                        viewModel.createTask(content.trim(), selectedDuration, imagePathsStr)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                enabled = content.isNotBlank() && !isCreating,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = buttonTextColor,
                    disabledContainerColor = buttonColor,
                    disabledContentColor = buttonTextColor.copy(alpha = 0.5f)
                )
            ) {
                if (isCreating) {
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

    // 麦克风权限被拒绝
    if (showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = { showPermissionDialog = false }, content = lambda2)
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
                    content = lambda8
                )
            }
        }
    }
}

/**
 * 附件缩略图（点按预览，右上角移除）
 */
@Composable
private fun CreateImageThumbnail(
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
            lambda7()
        }
    }
}
