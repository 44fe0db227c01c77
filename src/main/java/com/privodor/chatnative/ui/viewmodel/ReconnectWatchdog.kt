/*
 * Waits the whole timeout, then checks both flags again, so recovery or stream end in the meantime
 * skips finalization.
 */
package com.privodor.chatnative.ui.viewmodel

import kotlinx.coroutines.delay

/** 待機後も接続が中断されたままストリーミング中であれば、ストリームを終了させる */
suspend fun reconnectWatchdog(model: ChatViewModel, timeoutMs: Long) {
    delay(timeoutMs)
    if (model.connectionInterrupted && model.isStreaming) {
        model.finalizeInterruptedStream()
    }
}
