/*
 * Resets state when an accepted single stream first responds, before its chunks arrive.
 */
package com.privodor.chatnative.ui.viewmodel

/** 流首次响应:清横幅错误、收起"正在重连"角标、重置缓冲 */
fun ChatViewModel.onSingleStreamStarted(requestId: String) {
    if (!acceptsSingle(requestId)) return
    // A response means the connection is back, so reconnect mode and its watchdog end.
    if (connectionInterrupted) {
        connectionInterrupted = false
        cancelReconnectWatchdog()
    }
    error = null
    resetSingleStreamBuffer()
}
