/*
 * Describes one file queued for sending, with its upload state, server path, progress and error.
 */
package com.privodor.chatnative.data

data class PendingAttachment(
    val id: String,
    val uri: String,
    val name: String,
    val size: Long,
    val mimeType: String,
    val isImage: Boolean,
    val status: AttachmentStatus = AttachmentStatus.Uploading,
    val path: String? = null,
    val uploadId: Long? = null,
    val progress: Int = 0,
    val error: String? = null,
) {
    /**
     * Integer division truncates, so 1536 bytes shows as "1 KB"; megabytes keep one decimal.
     */
    val displaySize: String
        get() = when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            else -> "%.1f MB".format(size / (1024.0 * 1024.0))
        }
}
