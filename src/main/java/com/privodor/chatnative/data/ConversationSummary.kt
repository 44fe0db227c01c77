/*
 * Gson-mapped list entry describing one conversation by id, name and timestamps.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * Timestamps are kept as unparsed strings taken from created_at and updated_at.
 */
data class ConversationSummary(
    val id: Long,
    val name: String,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("project_id") val projectId: Long?,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
