/*
 * Envelope for a conversation-detail reply.
 */
package com.privodor.chatnative.data

/**
 * The conversation is nullable regardless of the success flag.
 */
data class ConversationDetailResponse(
    val success: Boolean,
    val conversation: ConversationDetail?,
)
