/*
 * Keeps the latest image billing event; only requests passing acceptsSingle overwrite it.
 */
package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.ImageBillingEvent

/**
 * 生图计费事件:记录最近一次计费信息,并重置静音看门狗。
 */
fun ChatViewModel.onImageBilling(requestId: String, event: ImageBillingEvent) {
    if (!acceptsSingle(requestId)) return
    lastImageBilling = event
    resetSilenceWatchdog()
}
