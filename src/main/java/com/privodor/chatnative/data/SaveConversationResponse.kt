/*
 * Save result: a success flag with nullable id, title and message, and no defaults.
 */
package com.privodor.chatnative.data

data class SaveConversationResponse(
    val success: Boolean,
    val id: Long?,
    val title: String?,
    val message: String?
)
