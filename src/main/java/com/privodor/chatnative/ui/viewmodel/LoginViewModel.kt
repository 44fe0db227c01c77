package com.privodor.chatnative.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.LoginOutcome
import kotlinx.coroutines.launch

/**
 * View-model for the login screen: a username/password step, followed by a step for entering a
 * six-digit verification code when the repository asks for one.
 */
class LoginViewModel(private val repository: ChatRepository) : ViewModel() {

    var username by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var code by mutableStateOf("")
        private set
    /** True while the login is waiting for a numeric verification code. */
    var awaitingCode by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun onUsernameChange(value: String) { username = value }
    fun onPasswordChange(value: String) { password = value }
    fun onCodeChange(value: String) { code = sanitizeTotpCode(value) }

    /** Starts a login attempt with the entered credentials. */
    fun login(onSuccess: () -> Unit) {
        // Only the trimmed name is sent; the password is sent as typed.
        val name = username.trim()
        if (name.isBlank() || password.isBlank()) {
            error = "用户名和密码不能为空"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            val outcome = repository.login(name, password)
            isLoading = false
            apply(outcome, onSuccess)
        }
    }

    /** Submits the entered verification code to the pending login. */
    fun submitCode(onSuccess: () -> Unit) {
        // onCodeChange keeps only digits, so a length of six means six digits.
        if (code.length != 6) {
            error = "请输入 6 位数字验证码"
            return
        }
        // Captured and cleared before launching, so each entered code is submitted once and a
        // rejected one is not left in the field.
        val entered = code
        code = ""
        viewModelScope.launch {
            isLoading = true
            error = null
            val outcome = repository.submitLoginCode(entered)
            isLoading = false
            apply(outcome, onSuccess)
        }
    }

    /** Returns from the code step to the credentials step. */
    fun backToPassword() {
        repository.cancelPendingLogin()
        awaitingCode = false
        code = ""
        password = ""
        error = null
    }

    private fun apply(outcome: LoginOutcome, onSuccess: () -> Unit) {
        when (outcome) {
            LoginOutcome.Success -> {
                awaitingCode = false
                password = ""
                onSuccess()
            }
            is LoginOutcome.NeedsCode -> {
                awaitingCode = true
                error = outcome.error
            }
            is LoginOutcome.Failed -> {
                // Leaving the code step by restart clears the password so credentials are
                // re-entered; a failed password attempt keeps it.
                if (outcome.restart && awaitingCode) {
                    password = ""
                }
                // Stays on the code step only if it was already there and the failure does not ask
                // for a restart; a failure at the credentials step never enters it.
                awaitingCode = awaitingCode && !outcome.restart
                error = outcome.message
            }
        }
    }

    class Factory(private val repository: ChatRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LoginViewModel(repository) as T
    }
}

/** Keeps only digit characters from the input, as ASCII digits, at most six of them. */
fun sanitizeTotpCode(value: String): String = buildString {
    // Filtering before truncating makes "12-34-56-78" yield "123456".
    for (character in value) {
        if (character.isDigit()) append(character.digitToInt())
    }
}.take(6)
