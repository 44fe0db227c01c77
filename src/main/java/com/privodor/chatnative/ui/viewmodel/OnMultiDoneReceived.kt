/*
 * Passes the full multi response to onMultiDone when acceptsMulti accepts requestId.
 */
package com.privodor.chatnative.ui.viewmodel

fun ChatViewModel.onMultiDoneReceived(requestId: String, full: String) {
    if (acceptsMulti(requestId)) onMultiDone(full)
}
