/*
 * Builds the new-thought screen: a ThoughtInputCard that holds the text and up to three images, a
 * collapsible duration slider and a save button, inside a container that also closes on a swipe
 * back. Text, duration and image paths live here in remembered state, and the accent colour
 * animates to follow the chosen duration. Saving hands the trimmed text, the duration and the
 * comma-joined paths to CreateTaskViewModel. The screen leaves only once the view model's
 * taskCreated stream emits, through a collector that also gets the sound manager. The sound and
 * recording managers are created once per screen and released when it leaves composition.
 */
package com.mirovel.ui.screens.create

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.components.SoundEffectManager
import com.mirovel.ui.components.SwipeBackContainer
import com.mirovel.ui.components.TimeSlider
import com.mirovel.ui.theme.TaskColors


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
    // True while a save is in flight; during that time the save button shows a spinner and is
    // disabled.
    val isCreating by viewModel.isCreating.collectAsState()
    val error by viewModel.error.collectAsState()

    // Seeded from voiceText once. remember has no key, so a later voiceText for the same screen
    // instance does not replace what was typed.
    var content by remember { mutableStateOf(voiceText ?: "") }
    // Seven is the starting duration and sets the first accent colour.
    var selectedDuration by remember { mutableIntStateOf(7) }
    var showDurationPicker by remember { mutableStateOf(false) }
    // Absolute paths of the copied images. There are never more than MAX_IMAGES, because the card
    // trims picks and hides the add button at the limit.
    var imagePaths by remember { mutableStateOf(emptyList<String>()) }

    // 音效：创建成功后播放，离开页面时释放
    val soundEffectManager = remember { SoundEffectManager(context) }
    // Keyed on Unit, the effect is set up once, and its disposal runs when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        SoundEffectReleaser(soundEffectManager)
    }

    // 创建成功：播放音效并返回
    LaunchedEffect(Unit) {
        // Collects for the screen's whole lifetime and is not restarted on recomposition, because
        // the key is Unit.
        viewModel.taskCreated.collect(TaskCreatedCollector(soundEffectManager, onTaskSaved))
    }

    // 语音识别，离开页面时释放录音资源
    val audioRecordManager = remember { AudioRecordManager(context) }
    DisposableEffect(Unit) {
        AudioRecordReleaser(audioRecordManager)
    }

    // 动态取色：随期限变化
    val animatedBgColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "createBgColor"
    )

    // A swipe back does the same as the close button.
    SwipeBackContainer(onSwipeBack = onBack) {
        // imePadding keeps the field and the save button above the keyboard, and the scroll lets
        // the long form fit on short screens.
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
                IconButton(onClick = onBack, content = closeScreenIcon)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "新的念头",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── 输入框、图片、语音 ──────────────────────
            ThoughtInputCard(
                content = content,
                onContentChange = { content = it },
                imagePaths = imagePaths,
                onImagePathsChange = { imagePaths = it },
                accentColor = animatedBgColor,
                audioRecordManager = audioRecordManager,
                micIcon = micIcon,
                removeIcon = removeImageIcon,
                closeIcon = closePreviewIcon,
                confirmLabel = gotItButtonText
            )

            Spacer(modifier = Modifier.height(24.dp))

            // ── 期限选择 ──────────────────────────────
            Surface(
                onClick = { showDurationPicker = !showDurationPicker },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.06f),
                content = pickDurationLabel
            )
            // The slider is composed only while the pill is open. The selected value survives
            // closing it, because the value lives in this screen's state.
            if (showDurationPicker) {
                Spacer(modifier = Modifier.height(16.dp))
                TimeSlider(selectedDuration, { selectedDuration = it }, Modifier, false)
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── 保存按钮 ──────────────────────────────
            SaveThoughtButton(content, isCreating, animatedBgColor) {
                // 多张图片以逗号拼接，无图片时为 null
                val imagePathsStr = if (imagePaths.isNotEmpty()) imagePaths.joinToString(",") else null
                // Trimmed here, and SaveThoughtButton has already refused blank text, so the view
                // model never receives an empty string from this screen.
                viewModel.createTask(content.trim(), selectedDuration, imagePathsStr)
            }
            // Shows the view model's error under the button until that error changes.
            error?.let {
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
