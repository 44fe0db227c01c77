package com.privodor.chatnative

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.privodor.chatnative.data.AndroidRelease
import com.privodor.chatnative.data.copyVerifiedApk
import com.privodor.chatnative.data.parseAndroidRelease
import com.privodor.chatnative.ui.viewmodel.AppUpdateViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
    }

    @Test
    fun offersDownloadsInstallsAndSnoozesRelease() {
        val viewModel = AppUpdateViewModel(app)
        viewModel.check(manual = true)
        idleUntil(10_000) { !viewModel.checking }
        val release = checkNotNull(viewModel.release)
        assertTrue(viewModel.visible && release.versionCode > BuildConfig.VERSION_CODE)

        viewModel.download()
        idleUntil(10_000) { !viewModel.downloading }
        val apk = checkNotNull(viewModel.readyApk)
        assertNull(viewModel.error)
        assertEquals(100, viewModel.progress)
        assertEquals(release.sizeBytes, apk.length())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        viewModel.install(activity)
        idleUntil(10_000) { !viewModel.installing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.privodor.chatnative.updates", intent.data?.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)

        viewModel.dismiss()
        assertFalse(viewModel.visible)
        // Lets the next automatic check through the 6-hour throttle; only the snooze can hide it.
        app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().remove("last_attempt").commit()
        viewModel.check()
        idleUntil(10_000) { !viewModel.checking }
        assertFalse(viewModel.visible)
        viewModel.check(manual = true)
        idleUntil(10_000) { !viewModel.checking }
        assertTrue(viewModel.visible && viewModel.release != null)
    }

    @Test
    fun corruptDownloadFailsAndLeavesNoFile() {
        StubServer.post("/__stub/update", """{"corrupt":true}""")
        try {
            val viewModel = AppUpdateViewModel(app)
            viewModel.check(manual = true)
            idleUntil(10_000) { !viewModel.checking }
            assertNotNull(viewModel.release)
            viewModel.download()
            idleUntil(10_000) { !viewModel.downloading }
            assertEquals("安装包校验失败，请重新下载", viewModel.error)
            assertNull(viewModel.readyApk)
            assertEquals(0, File(app.cacheDir, "updates").listFiles()?.size ?: 0)
        } finally {
            StubServer.post("/__stub/update", """{"corrupt":false}""")
        }
    }

    @Test
    fun parseRejectsForeignPackageAndBadDownloadUrl() {
        val base = "http://127.0.0.1:8080/"
        val sha = "a".repeat(64)
        fun json(packageName: String = app.packageName, url: String = "/download/apk?sha256=$sha") = JSONObject()
            .put("versionCode", 9).put("versionName", "1.2.0").put("packageName", packageName)
            .put("minSdk", 26).put("sizeBytes", 1000).put("sha256", sha).put("downloadUrl", url)
            .put("releaseNotes", JSONArray().put("修复问题")).toString()
        assertEquals(9L, parseAndroidRelease(json(), base, app.packageName).versionCode)
        val foreign = assertThrows(IllegalArgumentException::class.java) {
            parseAndroidRelease(json(packageName = "com.other.app"), base, app.packageName)
        }
        assertEquals("更新包与当前应用不匹配", foreign.message)
        listOf(
            "https://evil.example/download/apk?sha256=$sha",
            "http://127.0.0.1:8081/download/apk?sha256=$sha",
            "/download/other?sha256=$sha",
            "/download/apk?sha256=${"b".repeat(64)}",
        ).forEach { url ->
            val error = assertThrows(IllegalArgumentException::class.java) {
                parseAndroidRelease(json(url = url), base, app.packageName)
            }
            assertEquals("更新下载地址无效", error.message)
        }
    }

    @Test
    fun copyRejectsShortAndLongStreams() {
        val bytes = ByteArray(100) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val release = AndroidRelease(9, "1.2.0", app.packageName, 26, 100, sha, "", listOf("n"))
        val short = assertThrows(IllegalArgumentException::class.java) {
            copyVerifiedApk(ByteArrayInputStream(bytes, 0, 99), ByteArrayOutputStream(), release)
        }
        assertEquals("安装包校验失败，请重新下载", short.message)
        val output = ByteArrayOutputStream()
        assertThrows(IllegalArgumentException::class.java) {
            copyVerifiedApk(ByteArrayInputStream(bytes + 1), output, release)
        }
        assertEquals(0, output.size())
    }

}
