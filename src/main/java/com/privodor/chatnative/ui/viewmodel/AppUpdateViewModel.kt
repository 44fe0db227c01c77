/*
 * Runs the in-app update flow: it checks for a newer release, downloads its APK with progress,
 * verifies the file and hands it to the system installer. Check, download and install all run
 * through one coroutine handle, so only one of them is active at a time. Each reports its state
 * through Compose-observable properties. SharedPreferences keep the last check time, a per-version
 * snooze and the raw release text of a downloaded APK. The init block uses that text to restore an
 * install-ready APK after a restart. The expected order is check, download, install;
 * permissionReturned re-enters install once permission is granted.
 */
package com.privodor.chatnative.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privodor.chatnative.BuildConfig
import com.privodor.chatnative.data.AndroidRelease
import com.privodor.chatnative.data.AppUpdateService
import com.privodor.chatnative.data.isUpdateSnoozed
import com.privodor.chatnative.data.parseAndroidRelease
import com.privodor.chatnative.data.shouldCheckUpdate
import com.privodor.chatnative.data.shouldOfferUpdate
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val service = AppUpdateService(application)
    private val preferences = application.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    /**
     * One job shared by check, download and install; while it is active, new requests are refused,
     * except that a manual check still shows the dialog.
     */
    private var operation: Job? = null
    /**
     * Unparsed release text from check, kept so download can persist exactly what was received
     * under "pending_release".
     */
    private var rawRelease: String? = null

    var release by mutableStateOf<AndroidRelease?>(null); private set
    var visible by mutableStateOf(false); private set
    var checking by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    var installing by mutableStateOf(false); private set
    var progress by mutableStateOf(0); private set
    var readyApk by mutableStateOf<File?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); private set
    var needsInstallPermission by mutableStateOf(false); private set

    /**
     * Restores a previously downloaded APK. If the saved release is no longer offerable, for
     * example because the app is already at that version, its file and record are removed.
     * runCatching swallows parse or IO failures so a corrupt record cannot break construction.
     */
    init {
        runCatching {
            val pending = preferences.getString("pending_release", null) ?: return@runCatching
            val candidate = parseAndroidRelease(pending, BuildConfig.UPDATE_BASE_URL, application.packageName)
            if (!shouldOfferUpdate(candidate, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)) {
                service.apkFile(candidate).delete()
                preferences.edit().remove("pending_release").apply()
                return@runCatching
            }
            val file = service.apkFile(candidate)
            // If the file is missing, release stays null and the record is kept, so it is
            // reconsidered on the next launch.
            if (file.exists()) {
                rawRelease = pending
                release = candidate
                readyApk = file
            }
        }
    }

    fun check(manual: Boolean = false) {
        if (operation?.isActive == true) {
            if (manual) visible = true
            return
        }
        val now = System.currentTimeMillis()
        // Automatic checks are throttled against the last attempt. The attempt time is stored
        // before the network call, so failed checks count too.
        if (!manual && !shouldCheckUpdate(now, preferences.getLong("last_attempt", 0))) return
        preferences.edit().putLong("last_attempt", now).apply()
        if (manual) visible = true
        checking = true
        needsInstallPermission = false
        error = null
        message = null
        operation = viewModelScope.launch {
            try {
                val (candidate, raw) = service.check()
                if (shouldOfferUpdate(candidate, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)) {
                    // A different sha256 means a different build, so an APK that was already ready
                    // no longer matches and must be downloaded again.
                    if (release?.sha256 != candidate.sha256) readyApk = null
                    release = candidate
                    rawRelease = raw
                    val snoozed = isUpdateSnoozed(
                        now,
                        candidate.versionCode,
                        preferences.getLong("snooze_version", 0),
                        preferences.getLong("snoozed_at", 0)
                    )
                    // The snooze only suppresses automatic checks; a manual check always shows the
                    // dialog.
                    if (manual || !snoozed) visible = true
                } else {
                    release = null
                    readyApk = null
                    // A higher versionCode that shouldOfferUpdate still rejects is reported as
                    // needing a newer Android; any other rejection means the app is current.
                    message = if (candidate.versionCode > BuildConfig.VERSION_CODE) {
                        "新版需要更高版本的 Android，当前设备暂不支持"
                    } else {
                        "当前已是最新版本"
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // reported as a network failure.
                throw error
            } catch (_: Exception) {
                // Background check failures stay silent unless the dialog is already open.
                if (manual || visible) error = "检查更新失败，请检查网络后重试"
            } finally {
                checking = false
            }
        }
    }

    /**
     * Does nothing during install. Otherwise it snoozes the current release version, cancels a
     * running check or download and hides the dialog.
     */
    fun dismiss() {
        if (installing) return
        needsInstallPermission = false
        release?.let {
            preferences.edit()
                .putLong("snooze_version", it.versionCode)
                .putLong("snoozed_at", System.currentTimeMillis())
                .apply()
        }
        if (downloading || checking) operation?.cancel()
        visible = false
    }

    fun download() {
        val candidate = release ?: return
        if (operation?.isActive == true) return
        downloading = true
        progress = 0
        error = null
        operation = viewModelScope.launch {
            try {
                readyApk = service.download(candidate) { progress = it }
                // The release is persisted only after a successful download, which lets init
                // restore it later.
                preferences.edit().putString("pending_release", rawRelease).apply()
                message = "下载完成，点击安装更新"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                this@AppUpdateViewModel.error = error.message ?: "下载失败，请重试"
                // This marker in the service's message means the published release changed, so
                // both are cleared and a new check is needed.
                if (this@AppUpdateViewModel.error?.contains("新版已变化") == true) {
                    release = null
                    readyApk = null
                }
            } finally {
                downloading = false
            }
        }
    }

    fun install(context: Context) {
        val candidate = release ?: return
        val downloaded = readyApk ?: return
        if (operation?.isActive == true) return
        error = null
        // Without install permission, the UI is asked to open the settings, and permissionReturned
        // resumes from there.
        if (!context.packageManager.canRequestPackageInstalls()) {
            needsInstallPermission = true
            return
        }
        needsInstallPermission = false
        installing = true
        operation = viewModelScope.launch {
            try {
                // If verification fails, the APK and its persisted record are discarded so the bad
                // file is not offered again. The error is then rethrown to the outer handler,
                // which reports it.
                try {
                    service.verifyPackage(downloaded, candidate)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    readyApk = null
                    downloaded.delete()
                    preferences.edit().remove("pending_release").apply()
                    throw error
                }
                // The authority must match a FileProvider declared as the package name plus
                // ".updates".
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", downloaded)
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // Lets the installer read the content URI, which it could not access
                        // otherwise.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                this@AppUpdateViewModel.error = error.message ?: "无法打开安装界面，请稍后重试"
            } finally {
                installing = false
            }
        }
    }

    /**
     * Called on return from the install-permission settings; it retries install once permission is
     * granted and otherwise explains that it was not.
     */
    fun permissionReturned(context: Context) {
        needsInstallPermission = false
        if (context.packageManager.canRequestPackageInstalls()) {
            install(context)
        } else {
            error = "尚未允许安装；授权后可再次点击安装更新"
        }
    }

    /**
     * Handles the case where the settings screen could not be opened, clearing the prompt and
     * showing guidance.
     */
    fun permissionSettingsFailed() {
        needsInstallPermission = false
        error = "无法打开安装权限设置，请在系统设置中允许 AYW Chat 安装应用"
    }
}
