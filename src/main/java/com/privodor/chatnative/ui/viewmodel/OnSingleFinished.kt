/*
 * Commits the finished single-mode response through finalizeAssistantMessage for accepted
 * requests.
 */
package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.SettledBilling

/**
 * 单模型流结束:清横幅错误并提交助手消息;
 * 仅在可重试且未取消时标记为可重试。
 */
fun ChatViewModel.onSingleFinished(
    requestId: String,
    fullResponse: String,
    billing: SettledBilling?,
    retryable: Boolean,
    cancelled: Boolean,
) {
    if (!acceptsSingle(requestId)) return
    error = null
    // A cancelled stream is never retryable: retryable=true with cancelled=true passes false.
    finalizeAssistantMessage(fullResponse, billing, retryable && !cancelled)
}
