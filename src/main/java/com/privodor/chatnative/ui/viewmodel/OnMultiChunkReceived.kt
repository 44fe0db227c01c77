/*
 * Forwards a multi-answer chunk to onMultiChunk, keyed by answerId.
 */
package com.privodor.chatnative.ui.viewmodel

fun ChatViewModel.onMultiChunkReceived(requestId: String, answerId: String, chunk: String) {
    if (!acceptsMulti(requestId)) return
    // Any accepted chunk ends reconnect mode and stops its watchdog.
    if (connectionInterrupted) {
        connectionInterrupted = false
        cancelReconnectWatchdog()
    }
    onMultiChunk(answerId, chunk)
}
