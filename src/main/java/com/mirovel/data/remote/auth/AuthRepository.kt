package com.mirovel.data.remote.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 账号相关操作，基于 Supabase Auth（邮箱 + 密码）。
 * 失败时 Result 里带的是客户端抛出的原始异常，由调用方映射为提示文案。
 */
@Singleton
class AuthRepository @Inject constructor(
    private val supabaseClient: SupabaseClient
) {

    val authState: Flow<AuthState> = supabaseClient.auth.sessionStatus.map { status ->
        when (status) {
            is SessionStatus.Authenticated ->
                status.session.user?.let { AuthState.Authenticated(it) } ?: AuthState.NotAuthenticated
            is SessionStatus.Initializing -> AuthState.Loading
            is SessionStatus.NotAuthenticated,
            is SessionStatus.RefreshFailure -> AuthState.NotAuthenticated
        }
    }

    /** 当前登录用户的 id，未登录时为 null */
    fun getCurrentUserId(): String? = supabaseClient.auth.currentUserOrNull()?.id

    suspend fun signInWithEmail(email: String, password: String): Result<Unit> = runCatching {
        supabaseClient.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /**
     * 注册成功后若服务端直接返回了会话（无需邮箱验证），用户即已登录；
     * 否则需先验证邮箱再登录，可通过 getCurrentUserId() 区分。
     */
    suspend fun signUpWithEmail(email: String, password: String): Result<Unit> = runCatching {
        supabaseClient.auth.signUpWith(Email) {
            this.email = email
            this.password = password
        }
        Unit
    }

    suspend fun resetPassword(email: String): Result<Unit> = runCatching {
        supabaseClient.auth.resetPasswordForEmail(email)
    }

    suspend fun signOut(): Result<Unit> = runCatching {
        supabaseClient.auth.signOut()
    }
}
