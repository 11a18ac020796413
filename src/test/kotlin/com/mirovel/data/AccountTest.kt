/*
 * Drives sign-up, sign-out and sign-in through the real auth screen against the configured server.
 * The helpers find text fields by their label and buttons by their exact text, and each step waits
 * for the screen's reply before the next input.
 */
package com.mirovel.data

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport.waitForText
import com.mirovel.ui.MainActivity
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J13: signing up and in on AuthScreen, reached from Home → 我的 → 登录 / 注册, against the Supabase stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * The field is cleared first, because it keeps the text from the previous attempt.
     */
    private fun type(label: String, text: String) = field(label).apply { performTextClearance(); performTextInput(text) }
    /**
     * hasText matches the whole text by default, so "注册" does not hit the "没有账号？去注册" link.
     */
    private fun press(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    private fun openAuth() {
        rule.waitForText("登录 / 注册")
        rule.onNodeWithText("登录 / 注册").performScrollTo().performClick()
        rule.waitForText("欢迎回来")
    }

    @Test
    fun signUpSignOutAndSignInReachAuthenticated() {
        // A fresh address is used on each run, so sign-up never meets an account left over from an
        // earlier run.
        val email = "u${UUID.randomUUID()}@example.com"
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("我的").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("我的").performClick()
        openAuth()

        press("没有账号？去注册")
        rule.waitForText("创建账号")
        // Submitting with empty fields must give the missing-input message before anything is
        // typed.
        press("注册")
        rule.waitForText("请输入邮箱和密码")
        type("邮箱", email)
        type("密码", "secret1")
        // The confirmation differs from the password on purpose, to trigger the mismatch error.
        type("确认密码", "secret2")
        press("注册")
        rule.waitForText("两次输入的密码不一致")
        type("确认密码", "secret1")
        press("注册")
        // Authenticated: AuthScreen pops back to the profile, which shows the account.
        rule.waitForText("退出登录")
        rule.onNodeWithText(email).assertExists()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()

        openAuth()
        type("邮箱", email)
        // A wrong password must be rejected with the credentials error before the right one signs
        // in.
        type("密码", "wrong-password")
        press("登录")
        rule.waitForText("邮箱或密码错误")
        type("密码", "secret1")
        press("登录")
        rule.waitForText("退出登录")
        rule.onNodeWithText(email).assertExists()
    }
}
