/*
 * Swaps the attachment for a copy with the new progress.
 */
package com.privodor.chatnative.ui.viewmodel

/** 添付ファイルのアップロード進捗を更新する。 */
fun updateProgress(model: ChatViewModel, id: String, progress: Int) {
    model.updateAttachment(id = id) { file -> file.copy(progress = progress) }
}
