/*
 * Describes one attachment for JSON, sending upload id and file type under snake_case keys.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class AttachmentPayload(
    val type: String,
    val name: String,
    val path: String,
    @SerializedName("upload_id") val uploadId: Long? = null,
    @SerializedName("file_type") val fileType: String? = null,
)
