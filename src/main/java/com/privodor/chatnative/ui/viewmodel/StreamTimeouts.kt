/*
 * Chooses limits and notices for streamed replies by request type: image requests get a 360 s wait
 * and a long-wait notice, and other requests get a 120 s silence limit and a retry prompt.
 */
package com.privodor.chatnative.ui.viewmodel

/**
 * 流式回复的静默超时与超时提示，图片生成与普通对话分开取值。
 */
object StreamTimeouts {
    const val TEXT_SILENCE_MS = 120_000L

    const val IMAGE_MAX_WAIT_MS = 360_000L

    fun silenceTimeoutMs(isImageRequest: Boolean): Long =
        if (isImageRequest) IMAGE_MAX_WAIT_MS else TEXT_SILENCE_MS

    fun timeoutMessage(isImageRequest: Boolean): String =
        if (isImageRequest) IMAGE_LONG_WAIT_MESSAGE else TEXT_TIMEOUT_MESSAGE

    const val IMAGE_PENDING_TEXT = "正在生成图片…"
    const val TEXT_TIMEOUT_MESSAGE = "等待回复时间较长，已保留问题，可点击重试"
    const val IMAGE_LONG_WAIT_MESSAGE = "图片生成耗时较长，结果可能稍后出现，请刷新额度确认。"
}
