/*
 * Sends an error to handleError only when acceptsAny accepts requestId.
 */
package com.privodor.chatnative.ui.viewmodel

fun ChatViewModel.onAnyError(requestId: String, msg: String) {
    if (acceptsAny(requestId)) handleError(msg)
}
