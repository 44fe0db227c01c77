/*
 * Re-arms for 25 seconds, compared with 15 in markInterruptedAndWatch.
 */
package com.privodor.chatnative.ui.viewmodel

/**
 * 接続が中断されたままであれば、再接続ウォッチドッグを延長した時間で開始し直す。
 */
fun restartWatchdogIfInterrupted(model: ChatViewModel) {
    if (model.connectionInterrupted) model.startReconnectWatchdog(25_000L)
}
