/*
 * Passes one answer's end, text and error flag to onMultiEnd when accepted.
 */
package com.privodor.chatnative.ui.viewmodel

fun ChatViewModel.onMultiEndReceived(requestId: String, answerId: String, full: String, err: Boolean) {
    if (acceptsMulti(requestId)) onMultiEnd(answerId, full, err)
}
