/*
 * Holds the conversation list for a history screen as Compose state. Loading starts as soon as the
 * model is built. On success it replaces the whole list; on failure it keeps the old list and
 * stores the failure message. Deletion removes matching entries locally only after the repository
 * reports success. The nested factory builds it around a supplied repository.
 */
package com.privodor.chatnative.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.ConversationSummary

import kotlinx.coroutines.launch

/**
 * 会話履歴の一覧を扱う ViewModel。
 *
 * 会話一覧の取得と削除を担います。
 */
class HistoryViewModel(
    private val repository: ChatRepository
) : ViewModel() {

    val histories = mutableStateListOf<ConversationSummary>()

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    init { load() }

    fun load() {
        viewModelScope.launch {
            isLoading = true
            // Clearing the old error first means a successful reload leaves error null.
            error = null
            repository.getHistory()
                .onSuccess { list ->
                    histories.clear()
                    histories.addAll(list)
                }
                .onFailure { e -> error = e.message }
            // Reached after either branch, so the loading flag is cleared on failure too.
            isLoading = false
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            repository.deleteConversation(id)
                .onSuccess { histories.removeAll { it.id == id } }
                .onFailure { e -> error = e.message }
        }
    }

    class Factory(private val repository: ChatRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HistoryViewModel(repository) as T
        }
    }
}
