package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped upload result; snake_case JSON keys map onto the camelCase fields, and the optional
 * fields may be null.
 */
data class UploadResponse(
    val success: Boolean,
    @SerializedName("file_path") val filePath: String? = null,
    @SerializedName("upload_id") val uploadId: Long? = null,
    @SerializedName("file_type") val fileType: String? = null,
    val message: String? = null,
)
