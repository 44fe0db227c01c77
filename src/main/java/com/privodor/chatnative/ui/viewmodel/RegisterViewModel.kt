/*
 * Holds the registration form's Compose state and turns it into a repository registration call.
 * The input handlers each overwrite one field. register checks the fields locally and stops at the
 * first failure with an error message. It then launches a coroutine in viewModelScope that sets
 * isLoading around the repository call and reports success through a callback or failure through
 * error. Factory builds the view model with its repository.
 */
package com.privodor.chatnative.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privodor.chatnative.data.ChatRepository
import kotlinx.coroutines.launch

class RegisterViewModel(
    private val repository: ChatRepository
) : ViewModel() {

    /**
     * Each field has a private setter, so the UI changes it only through the on...Change methods,
     * and Compose recomposes on each write.
     */
    var username by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var confirmPassword by mutableStateOf("")
        private set
    var inviteCode by mutableStateOf("")
        private set
    var email by mutableStateOf("")
        private set
    var phone by mutableStateOf("")
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var successMessage by mutableStateOf<String?>(null)
        private set

    fun onUsernameChange(value: String) { username = value }
    fun onPasswordChange(value: String) { password = value }
    fun onConfirmPasswordChange(value: String) { confirmPassword = value }
    fun onInviteCodeChange(value: String) { inviteCode = value }
    fun onEmailChange(value: String) { email = value }
    fun onPhoneChange(value: String) { phone = value }

    /**
     * Checks run in order: username, password, confirmation, email, phone. A failed check leaves
     * any earlier error until overwritten, since error is cleared only when a request launches.
     */
    fun register(onSuccess: (String) -> Unit) {
        val usernameTrim = username.trim()
        if (usernameTrim.length < 3) {
            error = "用户名至少需要3个字符"
            return
        }
        if (password.length < 6) {
            error = "密码至少需要6个字符"
            return
        }
        if (password != confirmPassword) {
            error = "两次输入的密码不一致"
            return
        }
        // 可选验证
        if (email.isNotBlank() && !email.contains("@")) {
            error = "邮箱格式不正确"
            return
        }
        // A nonblank phone must trim to exactly 11 characters starting with "1"; an 11-character
        // value starting with "2" fails.
        if (phone.isNotBlank() && (phone.trim().length != 11 || !phone.trim().startsWith("1"))) {
            error = "手机号格式不正确"
            return
        }

        viewModelScope.launch {
            isLoading = true
            error = null
            successMessage = null

            // Blank optional fields become null rather than empty strings; the password is sent
            // untrimmed, matching the length check, which also counts spaces.
            val result = repository.register(
                username = username.trim(),
                password = password,
                inviteCode = inviteCode.trim().ifEmpty { null },
                email = email.trim().ifEmpty { null },
                phone = phone.trim().ifEmpty { null }
            )

            isLoading = false

            result.onSuccess {
                onSuccess(username.trim())
            }.onFailure { throwable ->
                error = throwable.message ?: "注册失败，请检查邀请码或输入信息"
            }
        }
    }

    class Factory(private val repository: ChatRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always returns a RegisterViewModel, so this factory fits only
            // requests for that class.
            return RegisterViewModel(repository) as T
        }
    }
}
