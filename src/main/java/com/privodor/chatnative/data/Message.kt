/*
 * A chat message read via Gson. Its derived getters choose which images and documents to show,
 * preferring the list fields and falling back to the single image or the file map.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

import java.util.UUID

data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String?,
    @SerializedName("message_index") val messageIndex: Int? = null,
    @SerializedName("created_at")   val createdAt: String? = null,
    val intent: String? = null,
    val file: Map<String, Any?>? = null,
    val image: String? = null,
    val images: List<String>? = null,
    val attachments: List<AttachmentPayload>? = null,
) {
    val isUser: Boolean get() = role == "user"
    val isAssistant: Boolean get() = role == "assistant"

    /**
     * A non-empty images list wins; otherwise a non-blank image becomes a one-item list.
     */
    val displayImages: List<String>
        get() = (images?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(image?.takeIf { it.isNotBlank() }))

    val displayDocuments: List<AttachmentPayload>
        get() = attachments?.filter { it.type != "image" }?.takeIf { it.isNotEmpty() }
            ?: (file?.let { f ->
                val path = f["path"] as? String ?: return@let emptyList()
                val name = (f["name"] as? String)
                listOf(AttachmentPayload(type = "file", name = name ?: "文件", path = path, fileType = "document"))
            } ?: emptyList())
}
