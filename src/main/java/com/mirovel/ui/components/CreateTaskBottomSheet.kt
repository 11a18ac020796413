/*
 * Shows a modal bottom sheet for writing a thought, picking a duration on TimeSlider, attaching up
 * to three images and dictating text through AudioRecordManager. The text, duration, image list
 * and submit flag live in remembered Compose state. The recorder's StateFlows feed that state:
 * live transcription is appended to whatever text existed when recording started. On submit, the
 * trimmed text, the duration and the comma-joined image URIs go to onCreateTask. Prefilled
 * attachments are parsed back from that same comma-separated form. SheetImageThumbnail renders
 * each attached image with a remove button that edits the parent's list by index.
 */
package com.mirovel.ui.components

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily

/**
 * Caps both the picker request and how many returned URIs are appended; the button row and its
 * label use the literal 3, so all of them have to change together.
 */
private const val MAX_IMAGES = 3

/**
 * 创建念头底部弹窗
 * - 圆角气泡输入框
 * - 时间选择滑块
 * - 图片附件（最多 3 张）
 * - 语音录入功能
 */
@Composable
fun CreateTaskBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCreateTask: (content: String, duration: Int, imagePaths: String?) -> Unit,
    prefilledContent: String = "",
    prefilledAttachmentPaths: String? = null,
    modifier: Modifier = Modifier
) {
    // Returning early removes every remember slot below from composition, so hiding the sheet
    // discards the typed text, duration and images, and the DisposableEffect's onDispose stops any
    // running recording; reopening starts again from the prefill values and duration 7.
    if (!visible) return

    val context = LocalContext.current
    // Keyed on prefilledContent, so a new prefill value replaces whatever the user typed; the same
    // value passed again keeps the edits.
    var content by remember(prefilledContent) { mutableStateOf(prefilledContent) }
    // Not keyed, so the chosen duration survives prefill changes while the sheet stays visible; it
    // drives both TimeSlider and the TaskColors tint.
    var selectedDuration by remember { mutableIntStateOf(7) }
    // 支持多张图片
    var imagePaths by remember(prefilledAttachmentPaths) {
        // Parses the comma-separated form that the submit button produces: " a.jpg, ,b.jpg"
        // becomes ["a.jpg", "b.jpg"] after trimming and dropping empty pieces, and null gives an
        // empty list.
        mutableStateOf(prefilledAttachmentPaths?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList())
    }
    // Only ever set to true here, so after one submit the button stays disabled, showing a
    // spinner, for as long as this composition lives.
    var isCreating by remember { mutableStateOf(false) }

    // 图片选择器（多选）
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_IMAGES)
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The picker can return up to MAX_IMAGES URIs no matter how many are already attached,
            // so only the remaining slots are kept: with 2 attached and 3 picked, available is 1
            // and only the first new URI is appended.
            val available = MAX_IMAGES - imagePaths.size
            val newPaths = uris.take(available).map { it.toString() }
            imagePaths = imagePaths + newPaths
        }
    }

    // 语音识别
    val audioRecordManager = remember { AudioRecordManager(context) }
    // The recorder's StateFlows are collected here, so each change to recording state, volume or
    // transcription recomposes the sheet.
    val isRecording by audioRecordManager.isRecording.collectAsState()
    val volumeLevel by audioRecordManager.volumeLevel.collectAsState()
    val realtimeText by audioRecordManager.realtimeText.collectAsState()

    // Keyed on Unit, so it is set up once; its onDispose runs when the sheet leaves composition
    // and stops a recording that would otherwise keep the microphone open.
    DisposableEffect(Unit) {
        onDispose {
            if (audioRecordManager.isRecording.value) audioRecordManager.stopRecording()
        }
    }

    // Called only when audio permission is missing; a grant starts recording at once, and a denial
    // leaves the sheet unchanged.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) audioRecordManager.startRecording()
    }

    // 预录制文本（录音开始前的已有内容）
    var preRecordText by remember { mutableStateOf("") }

    // 实时转录文本写入 content
    LaunchedEffect(realtimeText) {
        // Blank updates are skipped so that an empty transcription does not wipe the text. Each
        // non-blank update rebuilds content from the snapshot, so anything typed during recording
        // is overwritten by the next update.
        if (realtimeText.isNotBlank()) {
            // Text before recording that is blank or whitespace-only is dropped. Otherwise the two
            // parts are joined with no separator: "买菜" followed by "明天去" becomes "买菜明天去".
            content = if (preRecordText.isBlank()) {
                realtimeText
            } else {
                preRecordText + realtimeText
            }
        }
    }

    // 录音开始时记录当前文本
    LaunchedEffect(isRecording) {
        // Runs whenever isRecording flips, and snapshots the text only on the switch to true; the
        // old snapshot stays until the next start but is read only while transcription arrives.
        if (isRecording) {
            preRecordText = content
        }
    }

    // 动态取色（淡化版用于输入框背景）
    val animatedBgColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "sheetBgColor"
    )

    // Passed to BasicTextField so its focus interactions are collected into isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // 输入框背景色：淡化的主题色
    val inputBgColor = animatedBgColor.copy(alpha = 0.08f)

    // ── Modal Bottom Sheet ─────────────────────────────
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The container is transparent with no drag handle, so the inner Box draws the rounded surface
    // and a decorative handle bar. skipPartiallyExpanded opens the sheet fully. Dismissal only
    // calls onDismiss, so the caller has to set visible to false for the sheet to close.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = Color.Transparent, // 背景全透明，让 Box 完全接管所有绘制
        dragHandle = null
    ) {
        // 顶部圆角的表面背景
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
                )
        ) {

            // ── 正文区 ──────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 拖拽标
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = 12.dp)
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f))
                )

                Spacer(modifier = Modifier.height(12.dp))

                // ── 气泡输入框 ──────────────────────────
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The fill is the animated duration color at 8% alpha, so it fades over 400 ms
                    // when the duration changes.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = inputBgColor,
                        border = null,
                        tonalElevation = 0.dp
                    ) {
                        Column(modifier = Modifier.padding(24.dp)) {
                            // 光标颜色：主题色加深 30%
                            val cursorBase = animatedBgColor.copy(alpha = 0.9f)
                            // Darkens each channel by 30% and forces full opacity, so the 0.9
                            // alpha on cursorBase has no effect: a red of 0.8 becomes 0.56.
                            // coerceIn keeps every channel within 0 to 1.
                            val cursorColor = Color(
                                red = (cursorBase.red * 0.7f).coerceIn(0f, 1f),
                                green = (cursorBase.green * 0.7f).coerceIn(0f, 1f),
                                blue = (cursorBase.blue * 0.7f).coerceIn(0f, 1f),
                                alpha = 1f
                            )
                            // Each keystroke replaces content directly; while recording, the next
                            // transcription update replaces this edit again.
                            BasicTextField(
                                value = content,
                                onValueChange = { content = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 160.dp),
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    color = Color(0xFF333333),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = lxgwWenKaiFamily,
                                    letterSpacing = 0.3.sp,
                                    lineHeight = 26.sp
                                ),
                                interactionSource = interactionSource,
                                cursorBrush = SolidColor(cursorColor),
                                decorationBox = { innerTextField ->
                                    Box {
                                        // The placeholder appears only for an exactly empty
                                        // string; whitespace-only text hides it while the submit
                                        // button stays disabled.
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
                                        // Drawn after the placeholder in the same Box, so typed
                                        // text layers on top of the hint.
                                        innerTextField()
                                    }
                                }
                            )

                            // 字数统计
                            Spacer(modifier = Modifier.height(12.dp))
                            // Counts UTF-16 code units through String.length, so a character
                            // outside the BMP, such as an emoji, adds 2.
                            Text(
                                text = "${content.length} 字",
                                modifier = Modifier.align(Alignment.End),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp)
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            // ── 图片预览（多张） ──────────────────────────
                            if (imagePaths.isNotEmpty()) {
                                // A horizontal LazyRow nested in the vertically scrolling Column;
                                // the two scroll on different axes.
                                LazyRow(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Items are addressed by index without keys; removal rebuilds
                                    // the list by position, and reassigning imagePaths makes the
                                    // row recompose with new indices.
                                    items(imagePaths.size) { idx ->
                                        SheetImageThumbnail(
                                            imagePath = imagePaths[idx],
                                            onRemove = {
                                                imagePaths = imagePaths.toMutableList().apply { removeAt(idx) }
                                            }
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                            }

                            // ── 语音按钮 + 附件按钮 ────────────────────────────
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 附件按钮 — 左下
                                if (imagePaths.size < 3) {
                                    // A 50% corner radius gives a pill shape at the 34 dp height.
                                    val imgBtnShape = RoundedCornerShape(50)
                                    // Opens the system photo picker in image-only mode; the result
                                    // arrives in imagePickerLauncher's callback, which trims it to
                                    // the free slots.
                                    Surface(
                                        onClick = {
                                            imagePickerLauncher.launch(
                                                PickVisualMediaRequest(
                                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                                )
                                            )
                                        },
                                        modifier = Modifier
                                            .height(34.dp),
                                        shape = imgBtnShape,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.08f),
                                        border = null
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 12.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            Text(
                                                text = "\uD83D\uDCCE",
                                                fontSize = 13.sp
                                            )
                                            Spacer(modifier = Modifier.width(5.dp))
                                            // Shows the current count out of a fixed 3; this
                                            // button is hidden once three images are attached.
                                            Text(
                                                text = "添加照片 (${imagePaths.size}/3)",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                    }
                                } else {
                                    // 满3张时占位
                                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(1.dp))
                                }

                                // ── 圆形麦克风按钮 — 右下 ──
                                val micScale by animateFloatAsState(
                                    targetValue = if (isRecording) 1.0f + (volumeLevel * 0.2f) else 1.0f,
                                    animationSpec = tween(durationMillis = 100),
                                    label = "micScale"
                                )
                                // A translucent green background appears only while recording,
                                // matching the green icon tint.
                                val micBackgroundColor = if (isRecording) Color(0xFF2E7D32).copy(alpha = 0.25f) else Color.Transparent

                                // A single tap toggles recording. Starting checks the permission
                                // first, so the recorder is never started without it from this
                                // button.
                                Surface(
                                    onClick = {
                                        if (isRecording) {
                                            // Stopping ends recording but leaves the transcribed
                                            // text in content.
                                            audioRecordManager.stopRecording()
                                        } else {
                                            if (audioRecordManager.hasPermission()) {
                                                audioRecordManager.startRecording()
                                            } else {
                                                // With no permission, the request goes through the
                                                // launcher, which starts recording only if the user
                                                // grants it.
                                                micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                                            }
                                        }
                                    },
                                    modifier = Modifier
                                        .size(34.dp),
                                    shape = CircleShape,
                                    color = micBackgroundColor
                                ) {
                                    // graphicsLayer scales only the drawing and not the layout, so
                                    // the 34 dp button keeps its bounds while pulsing: a volume
                                    // level of 0.5 gives a scale of 1.1, and the 100 ms tween
                                    // smooths the jumps.
                                    Box(
                                        contentAlignment = Alignment.Center,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .graphicsLayer { scaleX = micScale; scaleY = micScale }
                                    ) {
                                        // The icon, its tint and its content description all
                                        // switch on isRecording, so screen readers announce "停止录音"
                                        // while recording is active.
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
                }

                Spacer(modifier = Modifier.height(24.dp))

                // ── 时间选择 ────────────────────────────
                TimeSlider(selectedDuration, { selectedDuration = it }, Modifier, false)

                Spacer(modifier = Modifier.height(24.dp))

                // ── 创建按钮 ────────────────────────
                val buttonColor by animateColorAsState(
                    targetValue = if (content.isNotBlank()) animatedBgColor else MaterialTheme.colorScheme.surfaceVariant,
                    animationSpec = tween(200),
                    label = "buttonColor"
                )
                // While enabled, the text color comes from TaskColors for the current animated
                // background; otherwise it falls back to onSurfaceVariant, which the disabled
                // color dims to 50% alpha.
                val buttonTextColor = if (content.isNotBlank()) {
                    TaskColors.getTextColorOnBackground(animatedBgColor)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // Disabled and enabled container colors are the same animated value, so only the
                // text dims when disabled.
                Button(
                    onClick = {
                        if (content.isNotBlank()) {
                            // Set before the callback so that the button disables on the same
                            // recomposition, blocking a second submit.
                            isCreating = true
                            // Joins with commas to match the parsing of prefilledAttachmentPaths,
                            // so ["a", "b"] becomes "a,b" and an empty list becomes null; a path
                            // containing a comma would not round-trip.
                            val imagePathsStr = if (imagePaths.isNotEmpty()) imagePaths.joinToString(",") else null
                            // The text is trimmed here only, so leading and trailing spaces remain
                            // visible in the field and in the character count.
                            onCreateTask(content.trim(), selectedDuration, imagePathsStr)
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
                    // The spinner replaces the label for as long as isCreating stays true, using
                    // the same color the label would have.
                    if (isCreating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = buttonTextColor,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("记录念头 ✨", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * 附件图片缩略图组件（带关闭按钮，用于预览区）
 */
@Composable
private fun SheetImageThumbnail(
    imagePath: String,
    onRemove: () -> Unit
) {
    // This context is needed by Coil's ImageRequest.Builder.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Held per composition slot. Because the parent's items are indexed, a slot can get a new path
    // after a removal; onSuccess then clears a stale error flag.
    var isError by remember { mutableStateOf(false) }
    // The fixed 80 dp box lets the offset close button sit partly outside the thumbnail's
    // top-right corner.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .size(80.dp)
    ) {
        androidx.compose.material3.Surface(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            androidx.compose.foundation.layout.Box(
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // The string path, usually a content URI from the picker, goes to Coil directly;
                // crossfade fades the image in once it has loaded.
                val imageRequest = coil.request.ImageRequest.Builder(context)
                    .data(imagePath)
                    .crossfade(true)
                    .build()

                // Crop fills the square and clips to the same 12 dp radius as the surface. The
                // success and error callbacks drive whether the fallback icon is shown.
                coil.compose.AsyncImage(
                    model = imageRequest,
                    contentDescription = "附件图片",
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                    onSuccess = { isError = false },
                    onError = { isError = true }
                )

                // The placeholder icon is drawn centered over the surface only after a failed
                // load.
                if (isError) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = "图片加载失败",
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // 关闭按钮
        androidx.compose.material3.Surface(
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopEnd)
                .offset(x = 4.dp, y = (-4).dp)
                .size(22.dp)
                .clickable(onClick = onRemove),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.error
        ) {
          // Tapping the 22 dp red circle calls onRemove, which removes this index from the
          // parent's imagePaths; that brings back the add button if the count drops below 3.
          Icon(
              Icons.Default.Close, contentDescription = "移除",
              modifier = Modifier.size(14.dp),
              tint = MaterialTheme.colorScheme.onError
          )
        }
    }
}
