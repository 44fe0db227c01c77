/*
 * Filters and checks pending attachments before a message is sent. readyAttachments keeps only
 * finished uploads that have a path. imageAttachmentError checks that set against image-generation
 * limits, and prepareAttachments splits it into image paths, file paths and payloads.
 */
package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.AttachmentPayload
import com.privodor.chatnative.data.AttachmentStatus
import com.privodor.chatnative.data.PendingAttachment

fun readyAttachments(attachments: List<PendingAttachment>): List<PendingAttachment> {
    return attachments
        .filter { it.status == AttachmentStatus.Done && it.path != null }
}

fun imageAttachmentError(attachments: List<PendingAttachment>): String? {
    // A non-image is rejected before the count is checked, so its message wins when both apply.
    if (attachments.any { !it.isImage }) {
        return "生图模式仅支持图片，请退出生图模式后发送文件。"
    }
    // Three images return the limit message, while two pass.
    if (attachments.size > 2) {
        return "生图模式最多上传 2 张参考图"
    }
    return null
}

/**
 * The path!! below relies on the input coming from readyAttachments, which drops entries whose
 * path is null.
 */
fun prepareAttachments(ready: List<PendingAttachment>): PreparedAttachments {
    return PreparedAttachments(
        ready.filter { it.isImage }.mapNotNull { it.path },
        ready.filter { !it.isImage }.mapNotNull { it.path },
        ready.map { attachment ->
            AttachmentPayload(
                if (attachment.isImage) "image" else "file",
                attachment.name,
                attachment.path!!,
                attachment.uploadId,
                if (attachment.isImage) "image" else "document"
            )
        }
    )
}
