/*
 * Renders the email sign-in and sign-up form from AuthViewModel's uiState and sends every edit and
 * button press back to the view model, which owns all form state. One layout serves both modes:
 * isRegisterMode swaps the titles, adds the confirm-password field, picks the request the main
 * button sends and hides the reset link. While a request runs, isLoading disables every input and
 * button and puts a spinner in the main button. Leaving the screen is driven by authState, not by
 * the button's result: once authState becomes Authenticated the screen calls onSuccess.
 */
package com.mirovel.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.mirovel.data.remote.auth.AuthState
import com.mirovel.ui.components.SubScreen

/**
 * 登录 / 注册页面：邮箱 + 密码，注册模式下需要确认密码。
 * 登录成功（authState 变为 Authenticated）后调用 onSuccess。
 */
@Composable
fun AuthScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel()
) {
    // Holds the form fields, the mode, the loading flag and the messages, and recomposes on every
    // view-model update.
    val uiState by viewModel.uiState.collectAsState()
    // Starts as Loading in the view model, so the effect below does nothing until the repository
    // reports a real state.
    val authState by viewModel.authState.collectAsState()

    // Each callback object is remembered per view model, so recompositions reuse the same
    // instances and do not build new ones. They change only if a different view model is passed.
    val onEmailChange = remember(viewModel) { AuthEmailReference(viewModel) }
    val onPasswordChange = remember(viewModel) { AuthPasswordReference(viewModel) }
    val onConfirmPasswordChange = remember(viewModel) { AuthConfirmPasswordReference(viewModel) }
    val onSignIn = remember(viewModel) { AuthSignInReference(viewModel) }
    val onSignUp = remember(viewModel) { AuthSignUpReference(viewModel) }
    val onResetPassword = remember(viewModel) { AuthResetPasswordReference(viewModel) }
    val onToggleMode = remember(viewModel) { AuthToggleModeReference(viewModel) }

    // Keyed on authState, the effect reruns each time authState changes. A user who is already
    // signed in when the screen opens is sent on at once, because the first real state is already
    // Authenticated.
    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) {
            onSuccess()
        }
    }

    SubScreen(
        title = if (uiState.isRegisterMode) "注册" else "登录",
        onBack = onBack,
        backIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = if (uiState.isRegisterMode) "创建账号" else "欢迎回来",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Text(
                text = "登录后念头会同步到云端",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Disabled while loading, so the fields cannot change while a request for their
            // earlier values is running.
            OutlinedTextField(
                value = uiState.email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                singleLine = true,
                enabled = !uiState.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(12.dp)
            )

            OutlinedTextField(
                value = uiState.password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                singleLine = true,
                enabled = !uiState.isLoading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(12.dp)
            )

            // Shown only when registering. Switching modes clears its value in the view model, so
            // old text never carries into the next sign-up.
            if (uiState.isRegisterMode) {
                OutlinedTextField(
                    value = uiState.confirmPassword,
                    onValueChange = onConfirmPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("确认密码") },
                    singleLine = true,
                    enabled = !uiState.isLoading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(12.dp)
                )
            }

            // The view model clears both messages when a request starts, and each field edit
            // clears the error.
            uiState.errorMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error
                )
            }
            uiState.successMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // One button sends either request and the mode decides which. The view model checks
            // the fields before any network call.
            Button(
                onClick = if (uiState.isRegisterMode) onSignUp else onSignIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !uiState.isLoading,
                shape = RoundedCornerShape(12.dp)
            ) {
                // The spinner replaces the label for the whole request, and the disabled state
                // keeps a second tap from starting another request.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(if (uiState.isRegisterMode) "注册" else "登录")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Toggling the mode also clears both messages and the confirm field.
                TextButton(onClick = onToggleMode, enabled = !uiState.isLoading) {
                    Text(if (uiState.isRegisterMode) "已有账号？去登录" else "没有账号？去注册")
                }
                // Reset needs only the email, so it is offered in sign-in mode only. The view
                // model rejects it with a prompt if the email is blank.
                if (!uiState.isRegisterMode) {
                    TextButton(onClick = onResetPassword, enabled = !uiState.isLoading) {
                        Text("忘记密码？")
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
