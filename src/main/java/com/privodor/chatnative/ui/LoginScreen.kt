package com.privodor.chatnative.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.privodor.chatnative.ui.viewmodel.LoginViewModel

/**
 * 登录页：用户名/密码一步；服务器要求验证码时换成 6 位验证码一步。状态与校验都在 [LoginViewModel]。
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    registeredUsername: String?,
    errorMessage: String?,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit
) {
    // Fills the name once per registered name handed over from the register screen.
    LaunchedEffect(registeredUsername) {
        registeredUsername?.let { viewModel.onUsernameChange(it) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("AYW Chat", style = MaterialTheme.typography.headlineMedium)
        if (viewModel.awaitingCode) {
            Text("请输入 6 位验证码")
            AuthTextField("验证码", viewModel.code, viewModel::onCodeChange, KeyboardType.NumberPassword)
        } else {
            AuthTextField("用户名", viewModel.username, viewModel::onUsernameChange)
            AuthTextField("密码", viewModel.password, viewModel::onPasswordChange, KeyboardType.Password)
        }
        // The view model's own error wins; the navigation message (e.g. session expiry) shows otherwise.
        (viewModel.error ?: errorMessage)?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        if (viewModel.isLoading) CircularProgressIndicator()
        if (viewModel.awaitingCode) {
            Button(
                onClick = { viewModel.submitCode(onLoginSuccess) },
                enabled = !viewModel.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("验证") }
            TextButton(onClick = viewModel::backToPassword) { Text("返回") }
        } else {
            Button(
                onClick = { viewModel.login(onLoginSuccess) },
                enabled = !viewModel.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("登录") }
            TextButton(onClick = onNavigateToRegister) { Text("没有账号？注册") }
        }
    }
}
