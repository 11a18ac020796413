/*
 * Holds the auth screen's inputs, mode flags, loading flag and messages as one immutable value. By
 * default every field is empty, both mode flags are off and there are no messages.
 */
package com.mirovel.ui.screens.auth

data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val phone: String = "",
    val otpCode: String = "",
    val isOtpSent: Boolean = false,
    val isRegisterMode: Boolean = false,
    val isPhoneMode: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
