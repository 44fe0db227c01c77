/*
 * Renders one chat message as a lazy list item by reading it from the list by index and passing it
 * to a MessageBubble. Images and documents are passed only for user messages. A regenerate
 * callback is passed only for the entry at lastIndex, and only when the view model allows
 * regeneration.
 */
package com.privodor.chatnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.privodor.chatnative.data.Message
import com.privodor.chatnative.ui.components.MessageBubble
import com.privodor.chatnative.ui.viewmodel.ChatViewModel

/**
 * 单条消息的 LazyColumn 内容。
 */
internal class MessageItemContent(
    private val items: List<Message>,
    private val lastIndex: Int,
    private val viewModel: ChatViewModel,
    private val onImageDownloadClick: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val message = items[index]
        // Null content becomes an empty string, so the bubble always gets text.
        val content = message.content ?: ""
        val isUser = message.isUser
        // Assistant bubbles never receive attachments here.
        val images = if (message.isUser) message.displayImages else emptyList()
        val documents = if (message.isUser) message.displayDocuments else emptyList()
        val isLastMessage = index == lastIndex
        // 只有最后一条消息且能重新生成时才提供操作；其他条目保持 null。
        val onRegenerate: (() -> Unit)? = if (isLastMessage && viewModel.canRegenerate) {
            // 以 viewModel 为 key 记住回调，实例不变时引用保持稳定。
            remember(viewModel) { RegenerateAction(viewModel) }
        } else null

        MessageBubble(
            content = content,
            isUser = isUser,
            images = images,
            onImageDownloadClick = onImageDownloadClick,
            onRegenerate = onRegenerate,
            documents = documents
        )
    }
}
