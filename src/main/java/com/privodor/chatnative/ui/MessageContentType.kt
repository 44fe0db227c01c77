/*
 * Maps a list position to a bubble type string chosen by the message's sender direction.
 */
package com.privodor.chatnative.ui

import com.privodor.chatnative.data.Message

/** 根据消息方向区分用户/助手气泡 content type */
internal class MessageContentType(private val items: List<Message>) : (Int) -> String? {
    override fun invoke(index: Int): String? = if (items[index].isUser) "user" else "assistant"
}
