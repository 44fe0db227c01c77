package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.AttachmentPayload

/**
 * Attachments prepared for a send: the local [imagePaths] and [documentPaths] together with
 * their [payloads].
 */
data class PreparedAttachments(
    val imagePaths: List<String>,
    val documentPaths: List<String>,
    val payloads: List<AttachmentPayload>,
) {
    /**
     * The prompt to send: [rawText], or a default describing the attachments when [rawText] is
     * blank — an editing instruction for a reference image in edit mode, otherwise a request to
     * analyze the attached documents / images.
     */
    fun prompt(rawText: String, editingImage: Boolean = false): String = when {
        rawText.isNotBlank() -> rawText
        // The edit instruction needs a reference image; without one, edit mode falls through to
        // the other defaults.
        editingImage && imagePaths.isNotEmpty() -> "请根据参考图片进行编辑。"
        // When both documents and images are attached, the document prompt wins.
        documentPaths.isNotEmpty() -> "请分析上传的文件。"
        imagePaths.isNotEmpty() -> "请分析上传的图片。"
        else -> rawText
    }
}
