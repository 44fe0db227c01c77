package com.privodor.chatnative.ui.viewmodel

/**
 * 画像生成のために新しい会話を始める必要があるかを返す。
 * メッセージがあり、かつ画像生成モードでない場合に true。
 */
fun needsFreshConversationForImage(hasMessages: Boolean, imageGenMode: Boolean): Boolean =
    hasMessages && !imageGenMode

/** テキストの長さに応じたストリーム表示の更新間隔（ミリ秒） */
fun streamRefreshDelayMs(textLength: Int): Long = when {
    // Longer text refreshes less often: 1499 chars wait 50 ms, 4000 chars wait 220 ms.
    textLength < 1500 -> 50L
    textLength < 4000 -> 120L
    else -> 220L
}
