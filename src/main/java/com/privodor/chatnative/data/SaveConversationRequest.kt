/*
 * Bundles the messages to save with an optional id, model, name and project id, each defaulting to
 * null.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * Gson maps projectId to the key project_id.
 */
data class SaveConversationRequest(
    val id: Long? = null,
    val messages: List<Message>,
    val model: String? = null,
    val name: String? = null,
    @SerializedName("project_id") val projectId: Long? = null
)
