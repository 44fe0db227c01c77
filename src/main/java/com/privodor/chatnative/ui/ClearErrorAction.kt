/*
 * Wraps the view model's error clearing as a reusable no-argument callback.
 */
package com.privodor.chatnative.ui

import com.privodor.chatnative.ui.viewmodel.ChatViewModel

/** 清除错误 */
internal class ClearErrorAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
