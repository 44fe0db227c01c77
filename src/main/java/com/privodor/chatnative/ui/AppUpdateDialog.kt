/*
 * Renders the app update dialog entirely from AppUpdateViewModel state: visibility, busy flags,
 * the found release, a ready APK, progress, message and error. Its single confirm button runs
 * exactly one action, chosen in priority order: open the install-permission settings, install the
 * ready APK, download the release, re-run the check after an error, or close. Coming back from the
 * settings screen reports to the view model through permissionReturned.
 */
package com.privodor.chatnative.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privodor.chatnative.ui.viewmodel.AppUpdateViewModel
import java.util.Locale

@Composable
fun AppUpdateDialog(viewModel: AppUpdateViewModel) {
    val context = LocalContext.current
    // Registered before the visibility check so the launcher stays in composition even while the
    // dialog is hidden, letting the settings result still reach permissionReturned.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.permissionReturned(context)
    }
    if (!viewModel.visible) return
    val release = viewModel.release
    AlertDialog(
        onDismissRequest = viewModel::dismiss,
        confirmButton = {
            if (!viewModel.checking && !viewModel.downloading && !viewModel.installing) {
                TextButton(onClick = {
                    when {
                        // Permission is tested before readyApk so that an APK is never handed to
                        // the installer until installs from this app are allowed.
                        viewModel.needsInstallPermission -> {
                            // Launching can throw if no activity handles the settings intent; the
                            // view model is told instead of the click crashing.
                            runCatching {
                                permissionLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            }.onFailure {
                                viewModel.permissionSettingsFailed()
                            }
                        }
                        viewModel.readyApk != null -> viewModel.install(context)
                        release != null -> viewModel.download()
                        // Reached only when there is no release, so a failed check gets a retry
                        // button.
                        viewModel.error != null -> viewModel.check(true)
                        else -> viewModel.dismiss()
                    }
                }) { ConfirmButtonLabel(viewModel, release) }
            }
        },
        dismissButton = {
            if (release != null || viewModel.checking) {
                // Cancel appears only while checking or when a release is shown, and is disabled
                // during install.
                TextButton(
                    onClick = viewModel::dismiss,
                    enabled = !viewModel.installing
                ) { CancelButtonLabel(viewModel) }
            }
        },
        title = { Text(if (release != null) "发现新版本 ${release.versionName}" else "检查更新") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (viewModel.checking) {
                    Text("正在检查更新…")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (release != null) {
                    // Decimal megabytes with one digit, e.g. 12_345_678 bytes gives "12.3 MB";
                    // Locale.ROOT keeps the dot separator.
                    Text("安装包 ${String.format(Locale.ROOT, "%.1f MB", release.sizeBytes / 1_000_000.0)}")
                    release.releaseNotes.forEach { note -> Text("• $note") }
                }
                if (viewModel.downloading) {
                    Text("正在下载 ${viewModel.progress}%")
                    LinearProgressIndicator(
                        progress = { viewModel.progress.toFloat() / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (viewModel.installing) Text("正在校验安装包…")
                viewModel.message?.let { Text(it) }
                // Message and error are independent and can both be shown at once.
                viewModel.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (viewModel.needsInstallPermission) {
                    Text("请在系统设置中允许 AYW Chat 安装应用。返回后将继续打开安装界面。")
                }
            }
        }
    )
}
