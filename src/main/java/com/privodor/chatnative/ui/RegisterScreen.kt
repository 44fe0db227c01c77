package com.privodor.chatnative.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.privodor.chatnative.ui.viewmodel.RegisterViewModel

/**
 * 注册页：各字段与校验都在 [RegisterViewModel]；成功时把用户名交给 [onRegisterSuccess]。
 */
@Composable
fun RegisterScreen(
    viewModel: RegisterViewModel,
    onRegisterSuccess: (String) -> Unit,
    onBack: () -> Unit
) {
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
        Text("创建账号", style = MaterialTheme.typography.headlineMedium)
        AuthTextField("用户名", viewModel.username, viewModel::onUsernameChange)
        AuthTextField("密码", viewModel.password, viewModel::onPasswordChange, KeyboardType.Password)
        AuthTextField("确认密码", viewModel.confirmPassword, viewModel::onConfirmPasswordChange, KeyboardType.Password)
        AuthTextField("邀请码", viewModel.inviteCode, viewModel::onInviteCodeChange)
        AuthTextField("邮箱（可选）", viewModel.email, viewModel::onEmailChange, KeyboardType.Email)
        AuthTextField("手机号（可选）", viewModel.phone, viewModel::onPhoneChange, KeyboardType.Phone)
        viewModel.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (viewModel.isLoading) CircularProgressIndicator()
        Button(
            onClick = { viewModel.register(onRegisterSuccess) },
            enabled = !viewModel.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("注册") }
        TextButton(onClick = onBack) { Text("返回登录") }
    }
}

/** A single-line field of the login and register screens; a password keyboard also hides the text. */
@Composable
internal fun AuthTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val secret = keyboardType == KeyboardType.Password
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
