/*
 * Holds one Gson-parsed conversation with its optional message list.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class ConversationDetail(
    val id: Long,
    val title: String?,
    val model: String?,
    @SerializedName("project_id") val projectId: Long?,
    val messages: List<Message>?,
    @SerializedName("has_more_messages") val hasMoreMessages: Boolean? = null,
)
