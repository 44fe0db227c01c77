/*
 * Holds Compose-observable state for a settings screen: quota, theme choice and the redeem and
 * invite code inputs, all with private setters. Each submit method trims its code and rejects
 * blank input with an error. Otherwise it calls the repository in viewModelScope, and on success
 * it shows the returned text as the message, empties the field and reloads the quota. All calls
 * share one error field and one message field, so a later result replaces an earlier one.
 */
package com.privodor.chatnative.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.QuotaDetail
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: ChatRepository
) : ViewModel() {
    var quota by mutableStateOf<QuotaDetail?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * The initial value comes from the repository's stored mode, so the screen opens with the
     * persisted theme.
     */
    var themeMode by mutableStateOf(repository.getLocalThemeMode())
        private set
    var redeemCode by mutableStateOf("")
        private set
    var isRedeeming by mutableStateOf(false)
        private set
    var bindCode by mutableStateOf("")
        private set
    var isBinding by mutableStateOf(false)
        private set

    init {
        loadQuota()
        // Clears any shown message every 3 seconds
        viewModelScope.launch {
            // The check runs on a fixed 3 s tick, so a message set just after a tick stays about 3
            // s, while one set just before it goes almost at once; the loop ends when
            // viewModelScope is cancelled.
            while (true) {
                delay(3000)
                if (message != null) clearMessage()
            }
        }
    }

    fun onRedeemCodeChange(value: String) {
        redeemCode = value
    }

    fun onBindCodeChange(value: String) {
        bindCode = value
    }

    fun submitBindCode() {
        // Because of the trim, a code of only spaces counts as blank and gets the prompt error
        // without any repository call.
        val input = bindCode.trim()
        if (input.isBlank()) {
            error = "请输入邀请码"
            return
        }
        viewModelScope.launch {
            isBinding = true
            error = null
            repository.bindInvite(input)
                .onSuccess {
                    message = it
                    bindCode = ""
                    // The quota reload runs in its own coroutine, so isBinding turns false before
                    // the refreshed quota arrives.
                    loadQuota()
                }
                .onFailure { error = it.message ?: "绑定失败" }
            isBinding = false
        }
    }

    fun onThemeSelected(mode: Int) {
        themeMode = mode
        repository.setLocalThemeMode(mode)
    }

    fun submitRedeemCode() {
        val input = redeemCode.trim()
        if (input.isBlank()) {
            error = "请输入兑换码"
            return
        }
        viewModelScope.launch {
            isRedeeming = true
            error = null
            repository.redeemIncentive(input)
                .onSuccess {
                    message = it
                    redeemCode = ""
                    loadQuota()
                }
                .onFailure { error = it.message ?: "兑换失败" }
            isRedeeming = false
        }
    }

    /**
     * A failed load keeps the last quota and only sets the error, while a successful one also
     * clears any earlier error.
     */
    fun loadQuota() {
        viewModelScope.launch {
            loading = true
            repository.getQuota()
                .onSuccess {
                    quota = it.quota
                    error = null
                }
                .onFailure { error = "获取额度信息失败: ${it.message}" }
            loading = false
        }
    }

    fun clearMessage() {
        message = null
    }

    fun clearError() {
        error = null
    }

    class Factory(
        private val repository: ChatRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory ignores modelClass and always builds a SettingsViewModel, so it only
            // fits requests for that type.
            return SettingsViewModel(repository) as T
        }
    }
}
