/*
 * Draws the task list screen: a header, filter chips, an optional time-travel bar, a staggered
 * grid of tasks and a floating add button that also records voice. State comes from HomeViewModel
 * flows and the shared TimeTravelState, and user actions go straight back to view model methods or
 * the navigation callbacks. A local clock ticks every second; together with the saved time-travel
 * offset, it is provided to the grid as LocalSimulatedTime. Lifecycle observers refresh the clock
 * and check the clipboard on each resume. A recording that stops with recognised text opens the
 * create screen through onAddTaskWithVoice.
 */
package com.mirovel.ui.screens.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mirovel.data.remote.asr.AudioRecordManager
import com.mirovel.ui.components.AchievementUnlockDialog
import com.mirovel.ui.components.CreateTaskBottomSheet
import com.mirovel.ui.components.LocalSimulatedTime
import com.mirovel.ui.components.TaskStaggeredGrid
import com.mirovel.ui.components.TimeTravelState
import com.mirovel.ui.components.VoiceRecordOverlay
import com.mirovel.ui.theme.lxgwWenKaiFamily
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The displayed clock is refreshed once per second.
 */
private const val CLOCK_TICK_MS = 1_000L
/**
 * One hour is 60 × 60 × 1000 = 3,600,000 ms and is the step of the +1小时 button; DAY_MS is 24 of
 * these, 86,400,000 ms, the step of +1天.
 */
private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L
// A recogniser may deliver its final text shortly after recording stops.
private const val VOICE_RESULT_WAIT_MS = 1_500L

@Composable
fun HomeScreen(
    onAddTask: () -> Unit,
    onAddTaskWithVoice: (String) -> Unit,
    onProfile: () -> Unit,
    onEditTask: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val hapticFeedback = LocalHapticFeedback.current

    val uiState by viewModel.uiState.collectAsState()
    val clipboardPromptVisible by viewModel.clipboardPromptVisible.collectAsState()
    val clipboardContent by viewModel.clipboardContent.collectAsState()
    val showCreateSheet by viewModel.showCreateSheet.collectAsState()
    val prefilledContent by viewModel.prefilledContent.collectAsState()
    val newlyUnlockedAchievement by viewModel.newlyUnlockedAchievement.collectAsState()
    // The time-travel flag comes from the shared TimeTravelState object rather than from the view
    // model.
    val timeTravelUnlocked by TimeTravelState.unlocked.collectAsState()

    // The voice handler and the recording effect below are remembered or launched once, so they
    // read these wrappers to call the newest callbacks the caller passed.
    val currentOnAddTask by rememberUpdatedState(onAddTask)
    val currentOnAddTaskWithVoice by rememberUpdatedState(onAddTaskWithVoice)

    // ── Clock: real time plus the time-travel offset, ticking while the screen is shown ──
    var realNow by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // rememberSaveable keeps the offset across recreation such as rotation, while realNow is
    // simply re-read from the system clock. For example, realNow 1,000,000 with offset DAY_MS
    // gives simulatedNow 87,400,000 while time travel is unlocked, and 1,000,000 while it is
    // locked; the offset is kept either way.
    var timeOffset by rememberSaveable { mutableLongStateOf(0L) }
    // This loop is cancelled only when HomeScreen leaves composition; while it runs, the shown
    // time can lag real time by up to one tick.
    LaunchedEffect(Unit) {
        while (true) {
            delay(CLOCK_TICK_MS)
            realNow = System.currentTimeMillis()
        }
    }
    // The offset only applies while time travel is unlocked.
    val simulatedNow = realNow + if (timeTravelUnlocked) timeOffset else 0L

    // Catches the clock up at once when the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // Keyed on lifecycleOwner, so a new owner gets its own observer registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) realNow = System.currentTimeMillis()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect result; its dispose runs when lifecycleOwner changes or the
        // screen leaves composition.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // ── Clipboard: checked on every resume ──
    DisposableEffect(lifecycleOwner) {
        // Every ON_RESUME asks the view model to look at the clipboard, including the one
        // delivered when the observer is added to an already resumed lifecycle; whether a prompt
        // follows is decided there through clipboardPromptVisible.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkClipboard()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ClipboardLifecycleDisposer(lifecycleOwner, observer)
    }

    // ── Voice recording behind the add button ──
    val audioRecordManager = remember { AudioRecordManager(context) }
    // The manager is remembered without keys, so this disposer runs only when HomeScreen leaves
    // composition.
    DisposableEffect(audioRecordManager) {
        AudioRecordDisposer(audioRecordManager)
    }
    // Fed to VoiceRecordOverlay below.
    val volumeLevel by audioRecordManager.volumeLevel.collectAsState()
    // Shared with the gesture handler and set back to false by the recording-end effect below.
    val showVoiceOverlay = remember { mutableStateOf(false) }
    // The hold that asked for the permission does not record; the next hold will.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }
    // Keyed on the manager and the launcher only. onAddTask changes reach the handler through
    // currentOnAddTask, while hapticFeedback and showVoiceOverlay stay the instances captured when
    // it was created.
    val voiceGestureHandler = remember(audioRecordManager, micPermissionLauncher) {
        VoiceGestureHandler(
            hapticFeedback = hapticFeedback,
            onNavigateToCreate = { currentOnAddTask() },
            audioRecordManager = audioRecordManager,
            micPermissionLauncher = micPermissionLauncher,
            showVoiceOverlay = showVoiceOverlay
        )
    }
    // When a recording ends, the overlay closes and the recognised text opens the create screen.
    LaunchedEffect(audioRecordManager) {
        // Tracks the previous value so that only a true-to-false change counts as a finished
        // recording, and a first false emission does nothing. For example, the sequence false,
        // true, false fires once, on the last value.
        var wasRecording = false
        audioRecordManager.isRecording.collect { recording ->
            if (wasRecording && !recording) {
                showVoiceOverlay.value = false
                // If the text is still blank when recording stops, the effect waits up to
                // VOICE_RESULT_WAIT_MS for the first non-blank value and uses "" on timeout;
                // collection of isRecording is suspended during that wait.
                val text = audioRecordManager.realtimeText.value.ifBlank {
                    withTimeoutOrNull(VOICE_RESULT_WAIT_MS) {
                        audioRecordManager.realtimeText.first { it.isNotBlank() }
                    } ?: ""
                }
                // A blank result opens nothing; otherwise the trimmed text, for example " call mum
                // " as "call mum", goes to the create screen.
                if (text.isNotBlank()) currentOnAddTaskWithVoice(text.trim())
            }
            wasRecording = recording
        }
    }

    // ── Scroll direction hides the add button while scrolling up ──
    val gridState = rememberLazyStaggeredGridState()
    // Starts visible, and only the scroll observer below changes it.
    val fabVisible = remember { mutableStateOf(true) }
    // Restarts only if gridState changes, which the remember above prevents.
    LaunchedEffect(gridState) {
        observeScrollDirection(gridState, fabVisible)
    }

    // ── Errors ──
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the error value: a new message cancels a snackbar still showing for the old one, so
    // clearError runs only after a message has finished showing.
    LaunchedEffect(uiState.error) {
        val error = uiState.error ?: return@LaunchedEffect
        // Suspends until the snackbar is dismissed or times out, so the error stays set while it
        // is visible.
        snackbarHostState.showSnackbar(error)
        viewModel.clearError()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            HomeHeader(onProfile = onProfile)

            // Taps go straight to setFilter, and uiState.selectedFilter decides which chip looks
            // selected.
            FilterChipRow(
                selected = uiState.selectedFilter,
                onSelect = viewModel::setFilter
            )

            if (timeTravelUnlocked) {
                // onAdvance first re-reads the system clock, so each jump is measured from the
                // real now. For example, pressing +1天 at offset 0 makes timeOffset 86,400,000, and
                // the reminder check runs one day ahead of realNow. Reset only zeroes the offset.
                TimeTravelControl(
                    simulatedNow = simulatedNow,
                    onAdvance = { millis ->
                        realNow = System.currentTimeMillis()
                        timeOffset += millis
                        // The reminder check runs at the same moment the cards now show.
                        viewModel.simulateNotificationCheck(realNow + timeOffset)
                    },
                    onReset = { timeOffset = 0L }
                )
            }

            // weight(1f) gives the grid all the height left below the header, the chips and the
            // optional time bar.
            Box(modifier = Modifier.weight(1f)) {
                // The hint sits over the grid rather than replacing it, and it is hidden while
                // loading, so an empty list during the first load shows no hint.
                if (!uiState.isLoading && uiState.tasks.isEmpty()) {
                    Text(
                        text = "还没有念头，点击右下角的加号记录一个吧",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(32.dp)
                    )
                }
                // Provides simulatedNow, not the system time, to everything composed inside the
                // grid through LocalSimulatedTime.
                CompositionLocalProvider(LocalSimulatedTime provides simulatedNow) {
                    // Each card callback passes only task.id on to navigation or the view model.
                    TaskStaggeredGrid(
                        tasks = uiState.tasks,
                        modifier = Modifier.testTag("task_grid"),
                        gridState = gridState,
                        onTaskClick = { task -> onEditTask(task.id) },
                        onTaskComplete = { task -> viewModel.completeTask(task.id) },
                        onTaskDelete = { task -> viewModel.deleteTask(task.id) },
                        onTaskReset = { task -> viewModel.resetTask(task.id) },
                        // Room at the bottom so the last cards can scroll clear of the add button.
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 200.dp)
                    )
                }
            }
        }

        // Placed where VoiceRecordOverlay draws its glow: 24dp from the end, 110dp from the bottom.
        AnimatedVisibility(
            visible = fabVisible.value,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 110.dp),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut()
        ) {
            // This is a plain Box rather than a button: taps and holds are both read by
            // voiceGestureHandler, which serves as both the pointerInput key and the gesture
            // block, so gesture detection restarts only when a new handler is remembered. The
            // semantics give it the Button role and a description.
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .testTag("home_fab")
                    .semantics {
                        contentDescription = "添加念头"
                        role = Role.Button
                    }
                    .pointerInput(voiceGestureHandler, voiceGestureHandler),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null because the surrounding Box's semantics already
                // describe the button.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(32.dp)
                )
            }
        }

        // Bottom-centred above the navigation bar; it shows the errors raised by the effect above.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp)
        )

        // Drawn last inside the Box, so it sits above the grid and the add button.
        VoiceRecordOverlay(
            isVisible = showVoiceOverlay.value,
            volumeLevel = volumeLevel
        )
    }

    // ── Clipboard prompt and the sheet it opens ──
    if (clipboardPromptVisible && !showCreateSheet) {
        // Hidden while the create sheet is open, so the prompt and the sheet never show together;
        // confirming hands off to showClipboardCreateSheet.
        AlertDialog(
            onDismissRequest = viewModel::dismissClipboardPrompt,
            title = { Text("发现剪贴板内容") },
            text = {
                Text(
                    text = clipboardContent ?: "",
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::showClipboardCreateSheet) { Text("记录为念头") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissClipboardPrompt) { Text("忽略") }
            }
        )
    }

    // Always composed and driven by showCreateSheet; a created task goes to createTaskFromSheet
    // with the content, duration and image paths the sheet reports.
    CreateTaskBottomSheet(
        visible = showCreateSheet,
        onDismiss = viewModel::dismissCreateSheet,
        onCreateTask = { content, duration, imagePaths ->
            viewModel.createTaskFromSheet(content, duration, imagePaths)
        },
        prefilledContent = prefilledContent
    )

    // Shown for as long as the view model holds an unlocked achievement; dismissing calls
    // dismissAchievementDialog.
    newlyUnlockedAchievement?.let { achievement ->
        AchievementUnlockDialog(
            achievement = achievement,
            onDismiss = viewModel::dismissAchievementDialog
        )
    }
}

/**
 * Puts the title on the left and uses a weighted Spacer to push the profile button to the far end.
 */
@Composable
private fun HomeHeader(onProfile: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Timeflow",
            style = MaterialTheme.typography.headlineSmall.copy(fontFamily = lxgwWenKaiFamily),
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.weight(1f))
        IconButton(onClick = onProfile) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "我的"
            )
        }
    }
}

/**
 * Shows one chip per TaskFilter entry in declaration order and scrolls sideways when they do not
 * fit; only the entry equal to selected is marked.
 */
@Composable
private fun FilterChipRow(
    selected: TaskFilter,
    onSelect: (TaskFilter) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TaskFilter.entries.forEach { filter ->
            FilterChip(
                selected = filter == selected,
                onClick = { onSelect(filter) },
                label = { Text(filter.label) }
            )
        }
    }
}

/** Shown only while time travel is unlocked: moves the screen's clock forward. */
@Composable
private fun TimeTravelControl(
    simulatedNow: Long,
    onAdvance: (Long) -> Unit,
    onReset: () -> Unit,
) {
    // Remembered so the formatter is built once; it formats in the device's default time zone, and
    // minutes are the finest unit shown.
    val formatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("time_travel_panel")
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "模拟时间 ${formatter.format(Date(simulatedNow))}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = { onAdvance(HOUR_MS) }) { Text("+1小时") }
        TextButton(onClick = { onAdvance(DAY_MS) }) { Text("+1天") }
        TextButton(onClick = onReset) { Text("回到现在") }
    }
}
