/*
 * Binds one mode to a no-argument callback that toggles its id in the view model's comparison
 * selection.
 */
package com.privodor.chatnative.ui

import com.privodor.chatnative.data.ModeInfo
import com.privodor.chatnative.ui.viewmodel.ChatViewModel

/** 切换对比模式中该模式的选中状态 */
internal class ToggleCompareModeAction(
    private val viewModel: ChatViewModel,
    private val mode: ModeInfo
) : () -> Unit {
    override fun invoke() = viewModel.toggleCompareModeSelection(mode.id)
}
