package com.privodor.chatnative.data

import android.app.Application
import com.privodor.chatnative.BuildConfig
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Talks to the update host: release JSON, APK download and a check of the file on disk. */
class AppUpdateService(private val application: Application) {
    private val client = OkHttpClient()

    suspend fun check(): Pair<AndroidRelease, String> = withContext(Dispatchers.IO) {
        val raw = fetchRelease()
        parseAndroidRelease(raw, BuildConfig.UPDATE_BASE_URL, application.packageName) to raw
    }

    /**
     * Writes to a temporary file beside apkFile and renames it only after size and sha256 matched,
     * so a failed or cancelled download leaves no file behind.
     */
    suspend fun download(release: AndroidRelease, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val target = apkFile(release)
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, "${target.name}.part")
        try {
            val request = Request.Builder().url(releaseDownloadUrl(release, BuildConfig.UPDATE_BASE_URL)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("下载失败，状态码: ${response.code}")
                val body = requireNotNull(response.body)
                val length = body.contentLength()
                require(length < 0 || length == release.sizeBytes) { "安装包大小不符，请重新检查更新" }
                temp.outputStream().use { output ->
                    copyVerifiedApk(body.byteStream(), output, release, { coroutineContext.ensureActive() }, onProgress)
                }
            }
            target.delete()
            check(temp.renameTo(target)) { "保存安装包失败，请重试" }
            target
        } catch (error: IllegalArgumentException) {
            // A size or hash mismatch may mean a new release replaced the file meanwhile: only a
            // changed sha256 in the current release JSON is reported as such.
            val current = runCatching {
                parseAndroidRelease(fetchRelease(), BuildConfig.UPDATE_BASE_URL, application.packageName).sha256
            }.getOrNull()
            if (current != null && current != release.sha256) throw IllegalStateException("新版已变化，请重新检查更新")
            throw error
        } finally {
            temp.delete()
        }
    }

    suspend fun verifyPackage(file: File, release: AndroidRelease) = withContext(Dispatchers.IO) {
        val valid = file.isFile && runCatching {
            file.inputStream().use { copyVerifiedApk(it, DiscardingOutput, release) }
        }.isSuccess
        check(valid) { "安装包校验失败，请重新下载" }
    }

    fun apkFile(release: AndroidRelease): File =
        File(File(application.cacheDir, "updates"), "ayw-chat-${release.versionCode}.apk")

    private fun fetchRelease(): String {
        val request = Request.Builder().url("${BuildConfig.UPDATE_BASE_URL}android/latest.json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("检查更新失败，状态码: ${response.code}")
            return requireNotNull(response.body).string()
        }
    }

    private object DiscardingOutput : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
