/*
 * Draws a full-width, padded row holding a tonal retry button, for use as a lazy list item. A tap
 * gives haptic feedback, then asks the view model to resend the last message.
 */
package com.privodor.chatnative.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.privodor.chatnative.ui.viewmodel.ChatViewModel

/**
 * “重试”按钮：触发触感反馈后重发上一条消息。
 */
internal class RetryButtonItem(
    private val haptics: HapticFeedback,
    private val viewModel: ChatViewModel
) {
    /**
     * The Box fills the width, so the button sits at the top left with 16dp side padding and 8dp
     * vertical padding.
     */
    @Composable
    fun LazyItemScope.Content(): Unit = Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Feedback runs first, in the same click handler as the retry request.
        FilledTonalButton(
            onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                viewModel.retryLastMessage()
            },
            content = { Text("重试") }
        )
    }
}
