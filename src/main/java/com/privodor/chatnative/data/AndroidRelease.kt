/*
 * Parses an update manifest into AndroidRelease and checks every field, then streams the APK while
 * checking its byte count and SHA-256. parseAndroidRelease uses releaseDownloadUrl to confirm that
 * the download address stays on the base URL's origin, at a fixed path, with the release hash.
 * shouldCheckUpdate, shouldOfferUpdate and isUpdateSnoozed decide when to fetch and whether to
 * show a release. copyVerifiedApk verifies the bytes against sizeBytes and sha256 as it writes
 * them.
 */
package com.privodor.chatnative.data

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONObject

data class AndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val minSdk: Int,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
    val releaseNotes: List<String>
)

/**
 * Six hours: 6*60*60*1000 = 21,600,000 ms.
 */
internal const val UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

/**
 * 24 hours (86,400,000 ms), measured from snoozedAt in isUpdateSnoozed.
 */
internal const val UPDATE_SNOOZE_MS = 24 * 60 * 60 * 1000L

/**
 * 200 MiB (209,715,200 bytes), the upper bound for sizeBytes in both parsing and copying.
 */
internal const val MAX_APK_BYTES = 200 * 1024 * 1024L

internal fun parseAndroidRelease(raw: String, baseUrl: String, expectedPackage: String): AndroidRelease {
    // Limits the raw text to 32,768 characters before parsing. Any missing or wrongly typed key
    // below makes the JSONObject getters throw.
    require(raw.length <= 32_768) { "更新信息过大" }
    val json = JSONObject(raw)
    val notes = json.getJSONArray("releaseNotes")
    val release = AndroidRelease(
        versionCode = json.getLong("versionCode"),
        versionName = json.getString("versionName"),
        packageName = json.getString("packageName"),
        minSdk = json.getInt("minSdk"),
        sizeBytes = json.getLong("sizeBytes"),
        sha256 = json.getString("sha256"),
        downloadUrl = json.getString("downloadUrl"),
        releaseNotes = List(notes.length()) { index -> notes.getString(index) }
    )
    // Limits versionCode to 1..2,147,483,647 and requires a positive minSdk.
    require(release.versionCode in 1L..Int.MAX_VALUE.toLong() && release.minSdk > 0)
    require(release.packageName == expectedPackage) { "更新包与当前应用不匹配" }
    require(release.versionName.length in 1..80)
    require(release.releaseNotes.size in 1..20 && release.releaseNotes.all { it.length in 1..500 })
    require(release.sizeBytes in 1L..MAX_APK_BYTES) { "更新包大小无效" }
    // Accepts only lowercase hex, the same form that copyVerifiedApk produces with "%02x", so an
    // uppercase hash fails here.
    require(release.sha256.matches(Regex("[0-9a-f]{64}"))) { "更新校验信息无效" }
    // Called only to validate the URL; the HttpUrl it returns is discarded.
    releaseDownloadUrl(release, baseUrl)
    return release
}

internal fun releaseDownloadUrl(release: AndroidRelease, baseUrl: String): HttpUrl {
    val base = baseUrl.toHttpUrl()
    // Resolves downloadUrl whether it is relative or absolute. If it cannot be resolved,
    // requireNotNull throws, and toHttpUrl throws on a malformed baseUrl.
    val url = requireNotNull(base.resolve(release.downloadUrl))
    require(
        url.scheme == base.scheme &&
            url.host == base.host &&
            url.port == base.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.fragment == null &&
            url.encodedPath == "/download/apk" &&
            url.queryParameter("sha256") == release.sha256
    ) { "更新下载地址无效" }
    return url
}

/**
 * Returns true when no attempt was recorded (≤ 0), when the clock is earlier than lastAttempt, or
 * once the interval has passed. For example, lastAttempt 1,000 and now 21,601,000 give 21,600,000
 * ≥ interval, so true.
 */
internal fun shouldCheckUpdate(now: Long, lastAttempt: Long, interval: Long = UPDATE_CHECK_INTERVAL_MS): Boolean =
    lastAttempt <= 0 || now < lastAttempt || now - lastAttempt >= interval

/**
 * Requires a strictly newer versionCode and a device sdk of at least minSdk.
 */
internal fun shouldOfferUpdate(release: AndroidRelease, installedCode: Long, sdk: Int): Boolean =
    release.versionCode > installedCode && release.minSdk <= sdk

/**
 * Reuses shouldCheckUpdate with the 24-hour window. A release counts as snoozed only if it is the
 * snoozed version and under 24 hours have passed; a snoozedAt ≤ 0 or a snoozedAt in the future
 * ends the snooze.
 */
internal fun isUpdateSnoozed(
    now: Long,
    version: Long,
    snoozedVersion: Long,
    snoozedAt: Long
): Boolean = version == snoozedVersion &&
    !shouldCheckUpdate(now, snoozedAt, UPDATE_SNOOZE_MS)

/**
 * Copies in 64 KiB chunks, hashing and writing each one. checkCancelled runs before every read and
 * can stop the copy by throwing. When a check fails, output already holds the bytes written so
 * far.
 */
internal fun copyVerifiedApk(
    input: InputStream,
    output: OutputStream,
    release: AndroidRelease,
    checkCancelled: () -> Unit = {},
    onProgress: (Int) -> Unit = {}
) {
    require(release.sizeBytes in 1L..MAX_APK_BYTES)
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        checkCancelled()
        val read = input.read(buffer)
        if (read < 0) break
        copied += read
        // Checked before the write, so output never receives more than sizeBytes bytes.
        require(copied <= release.sizeBytes) { "安装包大小不符，请重新检查更新" }
        digest.update(buffer, 0, read)
        output.write(buffer, 0, read)
        // Multiplies before dividing so progress is not truncated to 0. For example, 32,768 of
        // 65,536 bytes gives 50, and the value never exceeds 100.
        onProgress((copied * 100 / release.sizeBytes).toInt())
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    // A short stream and a hash mismatch both fail here.
    require(copied == release.sizeBytes && actual == release.sha256) { "安装包校验失败，请重新下载" }
}
