/*
 * Waits the shorter of idle and remaining (30000 against 12000 waits 12000). The error message
 * depends on lastSendWasImage.
 */
package com.privodor.chatnative.ui.viewmodel

import kotlinx.coroutines.delay

/** 無応答の上限時間が過ぎても要求がまだ有効であれば、タイムアウトとしてエラーにする */
suspend fun silenceWatchdog(model: ChatViewModel, idle: Long, remaining: Long, requestId: String) {
    delay(minOf(idle, remaining))
    if (model.acceptsAny(requestId)) {
        model.handleError(StreamTimeouts.timeoutMessage(model.lastSendWasImage))
    }
}
