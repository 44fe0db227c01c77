/*
 * Only an active stream is flagged as interrupted and gets a 15-second reconnect watchdog.
 */
package com.privodor.chatnative.ui.viewmodel

/**
 * ストリーミング中であれば接続の中断を記録し、再接続ウォッチドッグを開始する。
 */
fun markInterruptedAndWatch(model: ChatViewModel) {
    if (!model.isStreaming) return
    model.connectionInterrupted = true
    model.startReconnectWatchdog(15_000L)
}
