/*
 * Chat reply text and history; either may be null.
 */
package com.privodor.chatnative.data

internal data class ApiChatResponse(
    val response: String?,
    val history: List<Message>?
)
