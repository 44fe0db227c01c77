/*
 * Uploads each Uri in order through uploadOne; a failure sets error and the loop continues, so the
 * last failure's message wins.
 */
package com.privodor.chatnative.ui.viewmodel

import android.net.Uri
import android.util.Log

import java.util.concurrent.CancellationException

private fun ChatViewModel.reportUploadError(e: Throwable) {
    val msg = e.message?.takeIf { it.isNotBlank() } ?: "上传失败，请重试"
    error = msg
}

/**
 * 逐个上传附件;单个失败只记录并提示错误,继续下一个。
 * Cancellation 原样重抛。
 */
suspend fun ChatViewModel.uploadAttachments(uris: List<Uri>) {
    for (uri in uris) {
        try {
            uploadOne(uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e("ChatViewModel", "attachment failed", e)
            reportUploadError(e)
        }
    }
}
