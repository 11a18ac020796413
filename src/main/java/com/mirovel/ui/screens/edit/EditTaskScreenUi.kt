/*
 * Shows the edit form for one task. It collects the task, loading, saving and error flows from
 * EditTaskViewModel and copies the loaded task into local editable state once. It then renders a
 * spinner, an inline message or the form. Edits stay in four remembered state holders until the
 * save button calls updateTask, and a taskSaved emission runs onTaskUpdated through
 * TaskUpdatedCollector. When the screen leaves composition, SaveOnExit reads the same holders and
 * saves through updateTaskSync, and AudioRecordReleaser frees the recorder shared with
 * ThoughtInputCard.
 */
package com.mirovel.ui.screens.edit

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.mirovel.ui.screens.create.SaveThoughtButton
import com.mirovel.ui.screens.create.ThoughtInputCard
import com.mirovel.ui.screens.create.micIcon
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.components.SwipeBackContainer
import com.mirovel.ui.components.TimeSlider
import com.mirovel.ui.theme.TaskColors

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
    // Only used to build the AudioRecordManager below.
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
    // In this file the list is only ever replaced as a whole, never mutated in place, so each
    // change is an assignment to the state.
    val imagePathsState: MutableState<MutableList<String>> = remember { mutableStateOf<MutableList<String>>(mutableListOf()) }
    var imagePaths by imagePathsState
    // The value 7 applies only until the loaded task's durationDays overwrites it.
    val selectedDurationState: MutableIntState = remember { mutableIntStateOf(7) }
    var selectedDuration by selectedDurationState

    // 念头加载完成后填入编辑状态（只填一次）
    LaunchedEffect(task) {
        val loaded = task
        // The flag keeps any later emission of task from overwriting what the user has typed since
        // the first fill.
        if (loaded != null && !hasInitialized) {
            content = loaded.content
            selectedDuration = loaded.durationDays
            // The attachments are stored as one comma-joined string, so " a.jpg, ,b.jpg" becomes
            // [a.jpg, b.jpg], and a null attachmentPath gives an empty list.
            imagePaths = loaded.attachmentPath?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.toMutableList() ?: mutableListOf()
            hasInitialized = true
        }
    }

    // 保存成功后返回
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collection starts once and is cancelled only when the screen
        // leaves composition.
        viewModel.taskSaved.collect(TaskUpdatedCollector(onTaskUpdated))
    }

    // 离开页面时静默保存
    DisposableEffect(Unit) {
        // Keyed on Unit, so this SaveOnExit is created once and its dispose runs only when the
        // screen leaves composition.
        SaveOnExit(
            viewModel,
            hasInitializedState,
            contentState,
            imagePathsState,
            selectedDurationState
        )
    }

    // 语音识别，离开页面时释放录音资源
    val audioRecordManager = remember { AudioRecordManager(context) }
    // The manager is created once per screen instance and shared with ThoughtInputCard for speech
    // input; this releaser frees it when the screen leaves composition.
    DisposableEffect(Unit) {
        AudioRecordReleaser(audioRecordManager)
    }

    // The accent colour follows the chosen duration and fades over 400 ms when the slider moves;
    // the same colour goes to both the input card and the save button.
    val animatedBgColor by animateColorAsState(
        targetValue = TaskColors.getColorSchemeLight(selectedDuration),
        animationSpec = tween(400),
        label = "editBgColor"
    )

    // Swiping back and the top-bar button both call the same onBack.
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
                    content = ComposableSingletons.backIcon
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "编辑念头",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Copied into a local val so the null check below can smart-cast, since task is a
            // delegated property.
            val loadedTask = task
            // Loading is checked first, so a null task during loading shows the spinner rather
            // than the not-found text.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (loadedTask == null) {
                // When loading ends with no task, the view model's error is shown inline, falling
                // back to the not-found text; the dialog at the bottom stays hidden here because
                // task is null.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = error ?: "念头不存在",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Scrolls vertically so the card, slider and button stay reachable when imePadding
                // shrinks the space for the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                ) {
                    Spacer(modifier = Modifier.height(12.dp))

                    // ── 输入框、图片、语音 ──────────────────────
                    ThoughtInputCard(
                        content = content,
                        onContentChange = { content = it },
                        imagePaths = imagePaths,
                        onImagePathsChange = { imagePaths = it.toMutableList() },
                        accentColor = animatedBgColor,
                        audioRecordManager = audioRecordManager,
                        micIcon = micIcon,
                        removeIcon = ComposableSingletons.removeImageIcon,
                        closeIcon = ComposableSingletons.closeIcon,
                        confirmLabel = ComposableSingletons.gotItButtonText
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // ── 期限选择 ──────────────────────────────
                    TimeSlider(selectedDuration, { selectedDuration = it }, Modifier, false)

                    Spacer(modifier = Modifier.height(24.dp))

                    // ── 保存按钮 ──────────────────────────────
                    SaveThoughtButton(content, isSaving, animatedBgColor) {
                        // 多张图片以逗号拼接，无图片时为 null
                        val imagePathsStr = if (imagePaths.isNotEmpty()) imagePaths.joinToString(",") else null
                        // Sends the trimmed text, for example "  buy milk " as "buy milk",
                        // together with the slider's current day count.
                        viewModel.updateTask(content.trim(), selectedDuration, imagePathsStr)
                    }

                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        }
    }

    // 保存失败等错误（念头已加载时）
    val errorMessage = error
    // Shown only while a task is loaded, so load failures stay in the inline message above; both
    // dismissing and the button call clearError, and the dialog stays until error becomes null.
    if (task != null && errorMessage != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.clearError() },
                    content = ComposableSingletons.gotItButtonText
                )
            },
            text = { Text(errorMessage) }
        )
    }
}
