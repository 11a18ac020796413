package com.mirovel.data

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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

/** J14: after sign-in the thoughts sync with the Supabase stand-in, both ways, newer updatedAt winning. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val url = TestSupport.context.getString(R.string.supabase_url)
    private val key = TestSupport.context.getString(R.string.supabase_anon_key)
    private val run = UUID.randomUUID().toString()
    private val email = "s$run@example.com"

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

    private fun thought(id: String, content: String, updatedAt: Long) =
        Task(id = "$id-$run", content = content, createdAt = 1_000, durationDays = 7, deadlineAt = 2_000, updatedAt = updatedAt)

    private fun row(task: Task, userId: String) = JSONObject().put("id", task.id).put("user_id", userId)
        .put("content", task.content).put("created_at", task.createdAt).put("duration_days", task.durationDays)
        .put("deadline_at", task.deadlineAt).put("updated_at", task.updatedAt)

    @Test
    fun signInMergesLocalAndRemoteAndPushesLocalChanges() {
        val session = JSONObject(http("POST", "/auth/v1/signup", JSONObject().put("email", email).put("password", "secret1")))
        val token = session.getString("access_token")
        val userId = session.getJSONObject("user").getString("id")
        http("POST", "/rest/v1/tasks", JSONArray(listOf(thought("remoteOnly", "云端独有", 5), thought("both1", "云端较新", 20),
            thought("both2", "云端较旧", 10)).map { row(it, userId) }), token)
        TestSupport.skipOnboarding()
        TestSupport.seed(thought("localOnly", "本地独有", 5), thought("both1", "本地较旧", 10), thought("both2", "本地较新", 20))
        val expected = mapOf("remoteOnly" to "云端独有", "both1" to "云端较新", "both2" to "本地较新", "localOnly" to "本地独有")
            .mapKeys { "${it.key}-$run" }
        fun remote() = JSONArray(http("GET", "/rest/v1/tasks?select=*&user_id=eq.$userId", token = token)).let { a ->
            (0 until a.length()).associate { a.getJSONObject(it).getString("id") to a.getJSONObject(it).getString("content") }
        }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            ViewModelProvider(activity)[AuthViewModel::class.java].apply {
                updateEmail(email); updatePassword("secret1"); signInWithEmail()
            }
        }
        rule.waitForText("Timeflow")
        rule.onNodeWithContentDescription("我的").performClick()   // ProfileViewModel syncs once signed in
        rule.waitUntil(20_000) { rule.waitForIdle(); remote() == expected }
        rule.waitUntil(10_000) { rule.waitForIdle(); TestSupport.allTasks().associate { it.id to it.content } == expected }

        scenario.onActivity { ViewModelProvider(it)[HomeViewModel::class.java].createTaskFromSheet("新的念头", 7, null) }
        rule.waitUntil(10_000) { rule.waitForIdle(); "新的念头" in remote().values }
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

        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = createSupabaseClient("http://localhost:$closedPort", key) { install(Postgrest) }
        assertEquals(SyncResult.Error("网络连接失败，请检查网络后重试"),
            runBlocking { SyncRepository(dao, unreachable.postgrest, auth).fullSync() })

        runBlocking { auth.signOut().getOrThrow() }
        assertEquals(SyncResult.NotLoggedIn, runBlocking { SyncRepository(dao, AppModule.providePostgrest(client), auth).fullSync() })
        db.close()
    }
}
