/*
 * Applies a single-stream chunk after leaving reconnect mode and clearing the banner error.
 */
package com.privodor.chatnative.ui.viewmodel

fun ChatViewModel.onSingleChunkReceived(requestId: String, chunk: String) {
    if (!acceptsSingle(requestId)) return
    if (connectionInterrupted) {
        connectionInterrupted = false
        cancelReconnectWatchdog()
    }
    error = null
    onSingleChunk(chunk)
}
