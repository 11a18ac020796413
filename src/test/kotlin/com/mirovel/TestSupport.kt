/*
 * Test helpers that reach the app's own preferences and Room database directly. A test can use
 * them to prepare state before the activity starts, and to read what the app wrote afterwards.
 */
package com.mirovel

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.mirovel.data.model.Task
import com.mirovel.di.AppModule
import kotlinx.coroutines.runBlocking

/** Shared by the tests: the app's own database and preferences, reached as the app reaches them. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Marks the onboarding as done, so Home starts with only the thoughts a test writes. */
    fun skipOnboarding() {
        // commit writes synchronously, so both flags are stored before any activity launched
        // afterwards reads them.
        context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_completed", true).putBoolean("onboarding_v2_fixed", true).commit()
    }

    /** Writes thoughts into the app's database file through a second instance from AppModule. */
    fun seed(vararg tasks: Task) {
        // Opens the same database file the app uses and closes it again afterwards, so this
        // instance does not stay open beside the app's.
        val db = AppModule.provideAppDatabase(context)
        runBlocking { db.taskDao().insertAll(tasks.toList()) }
        db.close()
    }

    /** Every row of the app's database, read through a second instance. */
    fun allTasks(): List<Task> {
        val db = AppModule.provideAppDatabase(context)
        return runBlocking { db.taskDao().getAllTasks() }.also { db.close() }
    }

    /**
     * Throws once timeoutMs passes without at least one node showing the text. The substring flag
     * allows a partial match.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
