/*
 * Seeds a thought, opens it from its Home card and checks how edits are stored. An explicit save
 * with a new duration recomputes the deadline from the original createdAt. Leaving via back saves
 * silently and keeps a deadline that was not derived from the duration. A card whose row was
 * deleted underneath opens a not-found state with no Save. In the signed-in case the test polls
 * the local REST endpoint until the edit appears remotely, after the edit screen is gone.
 * launchHomeWith seeds before launching, while openEditFromHome and waitForHomeWith wait on the
 * edit title appearing and disappearing.
 */
package com.mirovel.ui.create

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import com.mirovel.data.model.Task
import com.mirovel.di.AppModule
import com.mirovel.ui.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J9: tapping a card opens EditTaskScreen for that thought; saving or leaving writes the edit. */
@RunWith(AndroidJUnit4::class)
class EditTaskTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val day = 24 * 60 * 60 * 1000L
    /**
     * Captured once per test instance; every seeded date is an offset from it.
     */
    private val now = System.currentTimeMillis()

    private fun thought(id: String, content: String, createdAt: Long, deadlineAt: Long) =
        Task(id = id, content = content, createdAt = createdAt, durationDays = 7, deadlineAt = deadlineAt)

    private fun launchHomeWith(task: Task) {
        TestSupport.skipOnboarding()
        TestSupport.seed(task)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText(task.content)
    }

    private fun openEdit(task: Task) {
        launchHomeWith(task)
        openEditFromHome(task)
    }

    private fun openEditFromHome(task: Task) {
        rule.waitForText(task.content)
        rule.onNodeWithText(task.content).performClick()
        rule.waitForText("编辑念头")
        // The field must be prefilled with the stored content before any edit, so the replacements
        // below overwrite known text.
        rule.onNodeWithTag("task_content_input").assert(hasText(task.content))
    }

    private fun waitForHomeWith(content: String) {
        // Waiting for the edit title to leave first keeps the content check from matching the text
        // still in the edit field.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("编辑念头").fetchSemanticsNodes().isEmpty() }
        rule.waitForText(content)
    }

    @Test
    fun savingChangesTextAndAChangedDurationMovesTheDeadlineFromCreatedAt() {
        val created = now - 2 * day
        openEdit(thought("e1", "周末整理书架", created, created + 7 * day))
        rule.onNodeWithTag("task_content_input").performTextReplacement("周末整理衣柜")
        rule.onNodeWithText("15天").performScrollTo().performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        waitForHomeWith("周末整理衣柜")

        val saved = TestSupport.allTasks().single()
        assertEquals("周末整理衣柜", saved.content)
        assertEquals(15, saved.durationDays)
        // Created two days ago, so the new deadline is createdAt + 15 days, which is 13 days from
        // now rather than now + 15.
        assertEquals(created + 15 * day, saved.deadlineAt)
    }

    @Test
    fun leavingSavesSilentlyKeepsAnUnchangedDeadlineAndPushesTheEditWhenSignedIn() {
        // A thought reset earlier: its deadline no longer equals createdAt + 7 days.
        val task = thought(UUID.randomUUID().toString(), "给老朋友写信", now - 3 * day, now + 5 * day)
        launchHomeWith(task)
        signUpThroughProfile()
        // Waits until sign-up has pushed the existing thought, so the later remote check sees an
        // update to a row already held remotely. waitForIdle inside the condition lets pending app
        // work run between polls.
        rule.waitUntil(15_000) { rule.waitForIdle(); remoteContent(task.id) == task.content }
        rule.onNodeWithContentDescription("返回").performClick()
        openEditFromHome(task)
        rule.onNodeWithTag("task_content_input").performTextReplacement("给老朋友打电话")
        // Back, not Save, is the path under test: leaving must write the replaced text on its own.
        rule.onNodeWithContentDescription("返回").performClick()

        // Polls the database itself, since the exit save finishes asynchronously after the screen
        // is left.
        rule.waitUntil(10_000) { rule.waitForIdle(); TestSupport.allTasks().single().content == "给老朋友打电话" }
        waitForHomeWith("给老朋友打电话")
        val saved = TestSupport.allTasks().single()
        assertEquals(7, saved.durationDays)
        // createdAt + 7 days would be now + 4 days, while the seeded deadline is now + 5 days.
        // Equality proves the exit save kept the deadline and did not rederive it from the
        // unchanged 7-day duration.
        assertEquals(task.deadlineAt, saved.deadlineAt)
        // The exit save finishes after the edit entry's ViewModel is cleared; its push must still run.
        rule.waitUntil(10_000) { rule.waitForIdle(); remoteContent(task.id) == "给老朋友打电话" }
    }

    private fun signUpThroughProfile() {
        rule.onNodeWithContentDescription("我的").performClick()
        rule.waitForText("登录 / 注册")
        rule.onNodeWithText("登录 / 注册").performScrollTo().performClick()
        rule.waitForText("没有账号？去注册")
        rule.onNodeWithText("没有账号？去注册").performScrollTo().performClick()
        // A random address per run avoids colliding with an account the server already holds.
        val email = "edit-${UUID.randomUUID()}@example.com"
        rule.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret123")
        rule.onNode(hasSetTextAction() and hasText("确认密码")).performTextInput("secret123")
        rule.onNode(hasText("注册") and hasClickAction()).performScrollTo().performClick()
        // Longer timeout because sign-up waits on a network round trip.
        rule.waitForText("退出登录", timeoutMs = 15_000)
    }

    /** The thought's content as the Supabase stand-in holds it, or null. */
    private fun remoteContent(id: String): String? {
        // Asks for just the content column of rows whose id equals the given id.
        val url = URL("http://localhost:54321/rest/v1/tasks?select=content&id=eq.$id")
        val body = (url.openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()
        // An empty result array makes optJSONObject(0) return null, so a thought not yet pushed
        // reads as null and the polling loops keep waiting.
        return JSONArray(body).optJSONObject(0)?.optString("content")
    }

    @Test
    fun aCardWhoseThoughtIsGoneOpensTheEditScreenWithNotFound() {
        val task = thought("e3", "已被别处删除", now, now + 7 * day)
        launchHomeWith(task)
        // Removed behind the app's back (as another device's sync would), so the card is still shown.
        val db = AppModule.provideAppDatabase(TestSupport.context)
        // runBlocking lets the test thread make the DAO's coroutine call directly.
        runBlocking { db.taskDao().deleteById(task.id) }
        db.close()

        rule.onNodeWithText(task.content).performClick()
        rule.waitForText("念头不存在")
        // No Save node means the not-found screen offers nothing to write back.
        assertEquals(0, rule.onAllNodesWithText("保存").fetchSemanticsNodes().size)
    }
}
