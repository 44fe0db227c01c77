/*
 * Saves an image from a URL into the device's shared Pictures/AYWChat collection, working on the
 * IO dispatcher inside the caller's scope. The steps run in a fixed order: show a toast, fetch
 * through the repository, check the status and body, insert a MediaStore row, then stream the body
 * into that row. Toasts switch to the main dispatcher because the work itself runs off the main
 * thread.
 */
package com.privodor.chatnative.ui.viewmodel

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import com.privodor.chatnative.data.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatImageDownloader(
    private val repository: ChatRepository,
    private val scope: CoroutineScope
) {
    fun download(context: Context, url: String) {
        // 开启协程
        scope.launch(Dispatchers.IO) {
            // Declared outside the try so the catch can see whether a row was created; it stays
            // null until the insert succeeds, so earlier failures have nothing to delete.
            var inserted: Uri? = null
            try {
                // 提示开始下载
                withContext(Dispatchers.Main) { Toast.makeText(context, "开始下载...", Toast.LENGTH_SHORT).show() }

                // 使用 ResponseBody 获取流
                val response = repository.downloadFile(url)

                // A 404 response, for example, throws here with 404 in the message.
                if (!response.isSuccessful) {
                    throw Exception("下载失败，状态码: ${response.code()}")
                }
                val body = response.body() ?: throw Exception("响应为空")

                // The millisecond timestamp gives each separate download its own name, such as
                // AYWChat_<millis>.png.
                val filename = "AYWChat_${System.currentTimeMillis()}.png"

                // 通过 MediaStore 写入相册的 Pictures/AYWChat 目录
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AYWChat")
                }
                val uri: Uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw Exception("无法创建文件")
                inserted = uri

                // The use calls close both streams even if copyTo throws, before control reaches
                // the catch.
                resolver.openOutputStream(uri)?.use { output ->
                    body.byteStream().use { input ->
                        input.copyTo(output)
                    }
                }

                // Reached only when the copy returned without throwing.
                withContext(Dispatchers.Main) { Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                // Every failure in the block ends up here: HTTP status, empty body, insert or
                // copy. An entry already inserted is deleted, so no broken image stays.
                inserted?.let { context.contentResolver.delete(it, null, null) }
                // Shows the message of whichever exception was thrown, such as the status-code
                // text above.
                withContext(Dispatchers.Main) { Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
