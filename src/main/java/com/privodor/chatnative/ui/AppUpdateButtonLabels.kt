package com.privodor.chatnative.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privodor.chatnative.data.AndroidRelease
import com.privodor.chatnative.ui.viewmodel.AppUpdateViewModel

/** Same order as the confirm button's click branches in AppUpdateDialog. */
@Composable
fun ConfirmButtonLabel(viewModel: AppUpdateViewModel, release: AndroidRelease?) {
    Text(
        when {
            viewModel.needsInstallPermission -> "去授权"
            viewModel.readyApk != null -> "安装更新"
            release != null -> if (viewModel.error != null) "重新下载" else "下载更新"
            viewModel.error != null -> "重试"
            else -> "关闭"
        }
    )
}

@Composable
fun CancelButtonLabel(viewModel: AppUpdateViewModel) {
    Text(if (viewModel.checking || viewModel.downloading) "取消" else "稍后")
}
