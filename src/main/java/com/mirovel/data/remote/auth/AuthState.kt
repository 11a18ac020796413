package com.mirovel.data.remote.auth

import io.github.jan.supabase.auth.user.UserInfo

/**
 * 登录状态：Loading 表示会话还在从本地存储加载。
 */
sealed class AuthState {
    object Loading : AuthState()

    data class Authenticated(val user: UserInfo) : AuthState()

    object NotAuthenticated : AuthState()
}
