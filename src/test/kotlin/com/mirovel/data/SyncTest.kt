/*
 * Checks two-way sync between the Room database and the server's tasks table. Each test signs up
 * over raw HTTP, seeds rows on both sides, signs in through AuthViewModel, and then polls both
 * sides until they match the expected merge, in which the copy with the larger updatedAt wins. The
 * last test calls SyncRepository.fullSync directly to check its result when the server is
 * unreachable and when the user is signed out.
 */
package com.mirovel.data

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.R
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import com.mirovel.data.model.Task
import com.mirovel.data.remote.auth.AuthRepository
import com.mirovel.data.remote.auth.AuthState
import com.mirovel.data.remote.sync.SyncRepository
import com.mirovel.data.remote.sync.SyncRepository.SyncResult
import com.mirovel.di.AppModule
import com.mirovel.ui.MainActivity
import com.mirovel.ui.profile.openLink
import com.mirovel.ui.profile.openProfile
import com.mirovel.ui.screens.auth.AuthViewModel
import com.mirovel.ui.screens.home.HomeViewModel
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J14: after sign-in the thoughts sync with the Supabase stand-in, both ways, newer updatedAt winning. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    /**
     * No activity starts with this rule. Each test seeds its data first and then launches
     * MainActivity itself, so the app reads the seeded data.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are the same URL and key the app uses, so the test and the app talk to one server.
     */
    private val url = TestSupport.context.getString(R.string.supabase_url)
    private val key = TestSupport.context.getString(R.string.supabase_anon_key)
    /**
     * This value suffixes every id and the email, so rows from earlier runs on the same server
     * never collide.
     */
    private val run = UUID.randomUUID().toString()
    private val email = "s$run@example.com"

    /**
     * Makes a raw REST call and returns the response body. The merge-duplicates preference makes a
     * POST of an existing id update that row. The bearer token scopes row access to the signed-up
     * user.
     */
    private fun http(method: String, path: String, body: Any? = null, token: String? = null): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("apikey", key)
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Prefer", "resolution=merge-duplicates")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toString().toByteArray()) } }
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Copies that the merge must choose between differ in updatedAt. completedAt is set only for
     * COMPLETED, and deletedAt only for DELETED.
     */
    private fun thought(id: String, content: String, updatedAt: Long, status: String = "ACTIVE", resetCount: Int = 0) =
        Task(id = "$id-$run", content = content, createdAt = 1_000, durationDays = 7, deadlineAt = 2_000, updatedAt = updatedAt,
            status = status, completedAt = 1_500L.takeIf { status == "COMPLETED" },
            deletedAt = 1_600L.takeIf { status == "DELETED" }, resetCount = resetCount)

    /**
     * Missing times are put as JSONObject.NULL, because putting a Kotlin null would remove the key
     * rather than send a JSON null.
     */
    private fun row(task: Task, userId: String) = JSONObject().put("id", task.id).put("user_id", userId)
        .put("content", task.content).put("created_at", task.createdAt).put("duration_days", task.durationDays)
        .put("deadline_at", task.deadlineAt).put("updated_at", task.updatedAt).put("status", task.status)
        .put("completed_at", task.completedAt ?: JSONObject.NULL).put("deleted_at", task.deletedAt ?: JSONObject.NULL)
        .put("reset_count", task.resetCount)

    /** What each side must agree on: content, status, its times and the reset count. */
    private fun Task.fields() = listOf(content, status, completedAt, deletedAt, resetCount)
    /**
     * Reads the same five values as Task.fields, checking isNull first because getLong fails on a
     * JSON null. This way a remote row and a local row compare equal as lists.
     */
    private fun JSONObject.fields() = listOf(getString("content"), getString("status"),
        if (isNull("completed_at")) null else getLong("completed_at"),
        if (isNull("deleted_at")) null else getLong("deleted_at"), getInt("reset_count"))

    @Test
    fun signInMergesLocalAndRemoteAndPushesLocalChanges() {
        // Signs up directly against the auth endpoint. The response's access token and user id are
        // then used to write and read this user's rows.
        val session = JSONObject(http("POST", "/auth/v1/signup", JSONObject().put("email", email).put("password", "secret1")))
        val token = session.getString("access_token")
        val userId = session.getJSONObject("user").getString("id")
        // The merge cases are as follows. remoteOnly must come down and the local-only rows must
        // go up. both1 has its newer copy on the server (20 against 10), and both2 has its newer
        // copy locally (20 against 10).
        val remoteOnly = thought("remoteOnly", "云端独有", 5, "COMPLETED")
        val remoteNewer = thought("both1", "云端较新", 20, resetCount = 2)
        val localOnly = thought("localOnly", "本地独有", 5, "DELETED")
        val localNewer = thought("both2", "本地较新", 20)
        val localActive = thought("localActive", "本地进行中", 5)
        http("POST", "/rest/v1/tasks", JSONArray(listOf(remoteOnly, remoteNewer, thought("both2", "云端较旧", 10, "COMPLETED"))
            .map { row(it, userId) }), token)
        TestSupport.skipOnboarding()
        TestSupport.seed(localOnly, thought("both1", "本地较旧", 10, "DELETED"), localNewer, localActive)
        // For both1 this expects the remote content, ACTIVE status and a reset count of 2. For
        // both2 it expects the local content with no completion time.
        val expected = listOf(remoteOnly, remoteNewer, localOnly, localNewer, localActive).associate { it.id to it.fields() }
        fun remoteRows() = JSONArray(http("GET", "/rest/v1/tasks?select=*&user_id=eq.$userId", token = token)).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }
        fun remote() = remoteRows().associate { it.getString("id") to it.fields() }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            ViewModelProvider(activity)[AuthViewModel::class.java].apply {
                updateEmail(email); updatePassword("secret1"); signInWithEmail()
            }
        }
        rule.waitForText("Timeflow")
        rule.onNodeWithContentDescription("我的").performClick()   // ProfileViewModel syncs once signed in
        // Calling waitForIdle inside the condition lets the app's pending work advance between
        // polls. This waits until the local rows and both2's overwrite have reached the server.
        rule.waitUntil(20_000) { rule.waitForIdle(); remote() == expected }
        // The local side must then match as well, with remoteOnly pulled in and both1 overwritten.
        rule.waitUntil(10_000) { rule.waitForIdle(); TestSupport.allTasks().associate { it.id to it.fields() } == expected }

        // A thought created after sign-in must reach the server without another visit to the
        // profile.
        scenario.onActivity { ViewModelProvider(it)[HomeViewModel::class.java].createTaskFromSheet("新的念头", 7, null) }
        rule.waitUntil(10_000) { rule.waitForIdle(); remoteRows().any { it.getString("content") == "新的念头" } }
    }

    /** J12 with J14: a thought let go for good, or an emptied trash, leaves the server and stays gone after the next sync. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun lettingGoForGoodAndEmptyingTrashDeleteTheRemoteRows() {
        val session = JSONObject(http("POST", "/auth/v1/signup", JSONObject().put("email", email).put("password", "secret1")))
        val token = session.getString("access_token")
        val userId = session.getJSONObject("user").getString("id")
        // Both thoughts start in the trash. gone is later let go for good, while kept stays until
        // the trash is emptied.
        val gone = thought("gone", "彻底放下的念头", 5, "DELETED")
        val kept = thought("kept", "留在回收站", 5, "DELETED")
        TestSupport.skipOnboarding()
        TestSupport.seed(gone, kept)
        fun remoteIds() = JSONArray(http("GET", "/rest/v1/tasks?select=id&user_id=eq.$userId", token = token)).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet()
        }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            ViewModelProvider(activity)[AuthViewModel::class.java].apply {
                updateEmail(email); updatePassword("secret1"); signInWithEmail()
            }
        }
        rule.openProfile()
        // Both trashed rows must be pushed first, so the later deletion is shown to remove a row
        // that existed on the server.
        rule.waitUntil(20_000) { rule.waitForIdle(); remoteIds() == setOf(gone.id, kept.id) }
        rule.openLink("回收站", "清空回收站")
        // The button is chosen by its sibling text, so only gone's row is let go for good.
        rule.onNode(hasText("彻底放下") and hasAnySibling(hasText(gone.content))).performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); remoteIds() == setOf(kept.id) }

        // The next sync brings a new remote row down; the thought let go for good stays gone.
        val later = thought("later", "云端新增", 30)
        // This row is added on the server only, so the next sync has something to bring down.
        http("POST", "/rest/v1/tasks", JSONArray(listOf(row(later, userId))), token)
        // Leaves the trash and the profile, so that opening the profile again starts another sync.
        repeat(2) { rule.onNodeWithContentDescription("返回").performClick() }
        rule.openProfile()
        rule.waitUntil(20_000) { rule.waitForIdle(); TestSupport.allTasks().any { it.id == later.id } }
        // gone must be absent on both sides: the sync neither restores it locally nor pushes it
        // back up.
        assertEquals(setOf(kept.id, later.id), TestSupport.allTasks().map { it.id }.toSet())
        assertEquals(setOf(kept.id, later.id), remoteIds())

        rule.openLink("回收站", "清空回收站")
        rule.onNodeWithText("清空回收站").performClick()
        // After this confirmation, only later, which was never trashed, may remain on the server.
        rule.onNodeWithText("清空").performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); remoteIds() == setOf(later.id) }
    }

    @Test
    fun fullSyncSignedOutGivesNotLoggedInAndUnreachableGivesNetworkMessage() {
        val client = AppModule.provideSupabaseClient(TestSupport.context)
        val auth = AuthRepository(client)
        val db = AppModule.provideAppDatabase(TestSupport.context)
        val dao = AppModule.provideTaskDao(db)
        runBlocking {
            auth.authState.first { it != AuthState.Loading }
            auth.signUpWithEmail(email, "secret1").getOrThrow()
        }

        // Binds a free port and closes it straight away, so nothing should be listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = createSupabaseClient("http://localhost:$closedPort", key) { install(Postgrest) }
        // While signed in but unable to reach the server, fullSync must return the network error
        // message rather than throw.
        assertEquals(SyncResult.Error("网络连接失败，请检查网络后重试"),
            runBlocking { SyncRepository(dao, unreachable.postgrest, auth).fullSync() })

        runBlocking { auth.signOut().getOrThrow() }
        // Once signed out, the result is NotLoggedIn even with the reachable client.
        assertEquals(SyncResult.NotLoggedIn, runBlocking { SyncRepository(dao, AppModule.providePostgrest(client), auth).fullSync() })
        db.close()
    }
}
