/*
 * Holds the auth form state and runs email sign-in, sign-up and password reset through
 * AuthRepository. Each public action first checks the current uiState; if a check fails, it sets
 * an error message and makes no network call. Otherwise runAuthRequest launches the request, sets
 * isLoading around it, and writes either a success message or a mapped error. The repository's
 * auth state is exposed separately as a StateFlow, so the screen can react to a completed sign-in.
 */
package com.mirovel.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirovel.data.remote.auth.AuthRepository
import com.mirovel.data.remote.auth.AuthState
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.exceptions.HttpRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 登录 / 注册页面的状态管理（邮箱 + 密码）
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /** 登录状态，变为 Authenticated 时页面返回 */
    val authState: StateFlow<AuthState> = authRepository.authState.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AuthState.Loading
    )

    /**
     * Every field edit drops the current error, so an old message does not sit next to corrected
     * input. A success message is left as it is.
     */
    fun updateEmail(email: String) {
        _uiState.update { it.copy(email = email, errorMessage = null) }
    }

    fun updatePassword(password: String) {
        _uiState.update { it.copy(password = password, errorMessage = null) }
    }

    fun updateConfirmPassword(confirmPassword: String) {
        _uiState.update { it.copy(confirmPassword = confirmPassword, errorMessage = null) }
    }

    /** 切换登录 / 注册模式，清空确认密码和提示 */
    fun toggleAuthMode() {
        _uiState.update {
            it.copy(
                isRegisterMode = !it.isRegisterMode,
                confirmPassword = "",
                errorMessage = null,
                successMessage = null
            )
        }
    }

    fun signInWithEmail() {
        // The email is trimmed before the check and the request, but the password is used exactly
        // as typed, so leading or trailing spaces are part of it.
        val state = _uiState.value
        val email = state.email.trim()
        if (email.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入邮箱和密码", successMessage = null) }
            return
        }
        runAuthRequest("登录失败", { authRepository.signInWithEmail(email, state.password) }) { "登录成功" }
    }

    fun signUpWithEmail() {
        val state = _uiState.value
        val email = state.email.trim()
        if (email.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入邮箱和密码", successMessage = null) }
            return
        }
        // Compared as raw strings, so an empty confirm field against a non-blank password fails
        // here.
        if (state.password != state.confirmPassword) {
            _uiState.update { it.copy(errorMessage = "两次输入的密码不一致", successMessage = null) }
            return
        }
        runAuthRequest("注册失败", { authRepository.signUpWithEmail(email, state.password) }) {
            // 服务端直接返回会话时已登录；否则需要先验证邮箱
            if (authRepository.getCurrentUserId() != null) {
                "注册成功"
            } else {
                "注册成功，请查收验证邮件后登录"
            }
        }
    }

    fun resetPassword() {
        val email = _uiState.value.email.trim()
        if (email.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请先输入邮箱", successMessage = null) }
            return
        }
        runAuthRequest("发送失败", { authRepository.resetPassword(email) }) { "重置密码邮件已发送，请查收" }
    }

    /**
     * Shows loading while the request runs, then its success message or its mapped error.
     */
    private fun runAuthRequest(
        failurePrefix: String,
        request: suspend () -> Result<Unit>,
        successMessage: () -> String
    ) {
        viewModelScope.launch {
            // Clearing both messages here means the screen shows no old message while the request
            // runs.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            // The request reports failure through its Result, and onFailure turns that failure
            // into the error text.
            request()
                .onSuccess {
                    val message = successMessage()
                    _uiState.update { it.copy(isLoading = false, successMessage = message) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = mapAuthError(e, failurePrefix)) }
                }
        }
    }

    /**
     * 将服务端 / 网络错误映射为中文提示
     */
    private fun mapAuthError(e: Throwable, prefix: String): String {
        // Network failures are checked first and get one generic message, whatever the operation.
        if (e is HttpRequestException || e is HttpRequestTimeoutException) {
            return "网络连接失败，请检查网络后重试"
        }
        if (e is AuthRestException) {
            // Known server error codes map to fixed messages. An unknown code falls back to the
            // prefix plus the server's description, for example "登录失败: <description>".
            return when (e.error) {
                "invalid_credentials" -> "邮箱或密码错误"
                "user_already_exists", "email_exists" -> "该邮箱已注册，请直接登录"
                "weak_password" -> "密码强度不足，至少需要 6 位"
                "email_not_confirmed" -> "邮箱尚未验证，请先查收验证邮件"
                "email_address_invalid", "validation_failed" -> "邮箱格式不正确"
                "over_request_rate_limit", "over_email_send_rate_limit" -> "请求过于频繁，请稍后重试"
                "user_not_found" -> "该邮箱未注册"
                else -> "$prefix: ${e.errorDescription}"
            }
        }
        // Any other throwable uses its message, or a fixed placeholder when the message is null.
        return "$prefix: ${e.message ?: "未知错误"}"
    }
}
