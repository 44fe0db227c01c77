/*
 * Calls onMultiStart only when acceptsMulti approves the id, and a null id is checked as empty.
 */
package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.MultiAnswerItem

/** 要求が複数回答を受け付けている場合に限り、その開始を通知する */
fun notifyMultiStartIfAccepted(model: ChatViewModel, requestId: String?, items: List<MultiAnswerItem>) {
    if (model.acceptsMulti(requestId.orEmpty())) model.onMultiStart(items)
}
