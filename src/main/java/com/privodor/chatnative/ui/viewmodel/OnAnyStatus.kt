/*
 * Handles a progress event, gated by acceptsAny rather than the single or multi checks.
 */
package com.privodor.chatnative.ui.viewmodel

/** 进度事件；仅在流式中且气泡仍空时显示状态文字 */
fun ChatViewModel.onAnyStatus(requestId: String, text: String) {
    if (!acceptsAny(requestId)) return
    // 收到进度行即清除横幅错误并重置静音看门狗
    error = null
    resetSilenceWatchdog()
    // Once streamingText has content, status lines still clear the error but leave statusText
    // unchanged.
    if (isStreaming && streamingText.isBlank()) statusText = text
}
