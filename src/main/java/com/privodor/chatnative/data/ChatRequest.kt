package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * 聊天请求体：
 * - options 默认使用 ChatOptions()（temperature 为 0.7）。
 */
data class ChatRequest(
    @SerializedName("request_id")
    val requestId: String,
    val model: String,
    val mode: String?,
    @SerializedName("project_id") val projectId: Long?,
    val message: String,
    val history: List<Message>,
    val options: ChatOptions = ChatOptions(),
    val intent: String? = null,
    @SerializedName("image_engine") val imageEngine: String? = null,
    val image: String? = null,
    @SerializedName("reference_images") val referenceImages: List<String>? = null,
    val documents: List<String>? = null,
    @SerializedName("attachments") val attachments: List<AttachmentPayload>? = null,
)
