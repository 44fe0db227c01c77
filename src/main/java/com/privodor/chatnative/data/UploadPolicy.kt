/*
 * Checks picked files against a 20 MiB size cap and an extension allow-list, and reads their bytes
 * within that cap. Image detection prefers the extension in the file name and falls back to the
 * MIME type. uploadFileNameFor then gives images an extension from their MIME type, and validation
 * checks that extension against the list.
 */
package com.privodor.chatnative.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

const val MAX_UPLOAD_BYTES = 20L * 1024 * 1024

val IMAGE_UPLOAD_EXT = setOf("png", "jpg", "jpeg", "gif", "")

val ALLOWED_UPLOAD_EXT = IMAGE_UPLOAD_EXT + setOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "cc",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "mm",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
)

private val imageMimeExtensions = mapOf(
    "image/jpeg" to "jpg",
    "image/jpg" to "jpg",
    "" to "jpg",
    "image/png" to "png",
    "" to "",
    "image/gif" to "gif",
)

fun uploadPickerMimeType(imageGeneration: Boolean): String =
    if (imageGeneration) "image/*" else "*/*"

fun isImageUpload(name: String, mimeType: String): Boolean {
    val ext = name.substringAfterLast('.', "").lowercase()
    if (ext in ALLOWED_UPLOAD_EXT) return ext in IMAGE_UPLOAD_EXT
    return mimeType.lowercase() in imageMimeExtensions
}

fun uploadValidationError(
    name: String,
    mimeType: String,
    size: Long,
    imageGeneration: Boolean = false,
): String? {
    // Size is checked before type; exactly 20,971,520 bytes still passes because the test is
    // strictly greater-than.
    if (size > MAX_UPLOAD_BYTES) return "文件过大（上限 20 MB），请压缩后重试。"
    val isImage = isImageUpload(name, mimeType)
    // Validates the corrected name, so an image whose name lacks an image extension is judged by
    // the extension its MIME type maps to.
    val ext = uploadFileNameFor(name, mimeType, isImage).substringAfterLast('.', "").lowercase()
    if (ext !in ALLOWED_UPLOAD_EXT) {
        return "不支持的文件类型: ${if (ext.isBlank()) "" else ext}"
    }
    if (imageGeneration && !isImage) return "生图模式仅支持图片，请退出生图模式后上传文件。"
    return null
}

fun readUploadBytes(input: InputStream, limit: Long = MAX_UPLOAD_BYTES): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The total is counted before writing, so the output never holds more than the limit; the
        // stream is left open for the caller.
        total += read
        if (total > limit) throw IllegalArgumentException("文件过大（上限 20 MB），请压缩后重试。")
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

fun uploadFileNameFor(name: String, mimeType: String, isImage: Boolean): String {
    val ext = name.substringAfterLast('.', "").lowercase()
    if (!isImage || ext in IMAGE_UPLOAD_EXT) return name
    // An unknown MIME type keeps the name as it is; otherwise the last extension is replaced, e.g.
    // "scan.bin" with image/png becomes "scan.png".
    val fixed = imageMimeExtensions[mimeType.lowercase()] ?: return name
    val stem = if (ext.isNotEmpty() && name.contains('.')) {
        name.substringBeforeLast('.')
    } else {
        name
    }
    return "$stem.$fixed"
}
