/*
 * Envelope for a history listing of conversation summaries.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * isGuest maps is_guest and may be null.
 */
data class HistoryResponse(
    val success: Boolean,
    val histories: List<ConversationSummary>?,
    @SerializedName("is_guest") val isGuest: Boolean? = null,
)
