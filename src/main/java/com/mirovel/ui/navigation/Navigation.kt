/*
 * Builds the app's navigation graph. A NavHost starts at "splash" and moves on to "home". From
 * home the user can reach task creation, task editing and the profile, and the profile leads to
 * museum, trash and auth. Each screen gets callbacks that either push a route or pop the back
 * stack, so no screen touches the controller itself. One HomeViewModel is created above the graph
 * and passed into the home destination, and transitions default to fades that splash and home
 * partly override.
 */
package com.mirovel.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mirovel.ui.screens.auth.AuthScreen
import com.mirovel.ui.screens.create.CreateTaskScreen
import com.mirovel.ui.screens.edit.EditTaskScreen
import com.mirovel.ui.screens.home.HomeScreen
import com.mirovel.ui.screens.home.HomeViewModel
import com.mirovel.ui.screens.museum.MuseumScreen
import com.mirovel.ui.screens.profile.ProfileScreen
import com.mirovel.ui.screens.splash.SplashScreen
import com.mirovel.ui.screens.trash.TrashScreen

/**
 * startDestination defaults to "splash"; a caller that passes another route skips the splash
 * screen and its popUpTo step.
 */
@Composable
fun TimeFlowNavHost(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    startDestination: String = "splash",
) {
    // Obtained outside the NavHost, so it is scoped to the enclosing ViewModelStoreOwner rather
    // than to the "home" back-stack entry, and the same instance is handed to HomeScreen whenever
    // it recomposes.
    val homeViewModel: HomeViewModel = hiltViewModel()

    // Default transitions for every destination: entering screens fade in over 300 ms and leaving
    // screens fade out over 200 ms, for both push and pop.
    NavHost(
        navController    = navController,
        startDestination = startDestination,
        modifier         = modifier,
        enterTransition  = { fadeIn(tween(300)) },
        exitTransition   = { fadeOut(tween(200)) },
        popEnterTransition  = { fadeIn(tween(300)) },
        popExitTransition   = { fadeOut(tween(200)) },
    ) {

        // ── Splash ─────────────────────────────────────────────────────────
        composable(
            "splash",
            enterTransition  = { EnterTransition.None },
            exitTransition   = { fadeOut(tween(400)) },
        ) {
            // The splash appears with no enter animation and leaves with a longer 400 ms fade than
            // the 200 ms default.
            SplashScreen(
                onSplashFinished = {
                    navController.navigate("home") {
                        // Removing "splash" itself from the back stack means Back on home leaves
                        // the graph instead of returning to the splash.
                        popUpTo("splash") { inclusive = true }
                    }
                },
            )
        }

        // ── Home ───────────────────────────────────────────────────────────
        composable(
            "home",
            enterTransition = { EnterTransition.None },
        ) {
            // Home has no enter animation but keeps the default 200 ms exit fade. Voice input uses
            // the same create-task route as the plain add button, with the recognised text
            // attached.
            HomeScreen(
                onAddTask  = {
                    navController.navigate(Routes.createTask())
                },
                onAddTaskWithVoice = { voiceText ->
                    navController.navigate(Routes.createTask(voiceText))
                },
                onProfile  = {
                    navController.navigate("profile")
                },
                onEditTask = { taskId ->
                    navController.navigate(Routes.editTask(taskId))
                },
                viewModel  = homeViewModel,
            )
        }

        // ── Create Task (with optional voiceText arg) ──────────────────────
        composable(
            route     = "create_task?voiceText={voiceText}",
            arguments = listOf(
                navArgument("voiceText") {
                    // The "" default and nullable flag let the route match when the query is
                    // omitted. The blank check below turns "" or whitespace-only text into null,
                    // so CreateTaskScreen gets null whenever no usable voice text arrived.
                    type         = NavType.StringType
                    defaultValue = ""
                    nullable     = true
                }
            ),
        ) { backStackEntry ->
            val voiceText = backStackEntry.arguments
                ?.getString("voiceText")
                ?.takeIf { it.isNotBlank() }

            // Saving and backing out both just pop, returning to whichever screen pushed
            // create_task.
            CreateTaskScreen(
                onBack     = { navController.popBackStack() },
                onTaskSaved = { navController.popBackStack() },
                voiceText  = voiceText,
            )
        }

        // ── Profile ────────────────────────────────────────────────────────
        composable("profile") {
            ProfileScreen(
                onBack     = { navController.popBackStack() },
                onMuseum   = { navController.navigate("museum") },
                onTrash    = { navController.navigate("trash") },
                onSignIn   = { navController.navigate("auth") },
            )
        }

        // ── Auth ───────────────────────────────────────────────────────────
        composable("auth") {
            // Both a successful sign-in and Back pop to the screen underneath, normally profile.
            AuthScreen(
                onBack    = { navController.popBackStack() },
                onSuccess = { navController.popBackStack() },
            )
        }

        // ── Edit Task ──────────────────────────────────────────────────────
        composable(
            route     = "edit_task/{taskId}",
            arguments = listOf(navArgument("taskId") { type = NavType.StringType }),
        ) {
            // taskId is declared as a string path argument; this lambda does not read it and
            // passes only the two pop callbacks.
            EditTaskScreen(
                onBack        = { navController.popBackStack() },
                onTaskUpdated = { navController.popBackStack() },
            )
        }

        // ── Museum ─────────────────────────────────────────────────────────
        composable("museum") {
            MuseumScreen(
                onBack = { navController.popBackStack() },
            )
        }

        // ── Trash ──────────────────────────────────────────────────────────
        composable("trash") {
            TrashScreen(
                onBack = { navController.popBackStack() },
            )
        }
    }
}
