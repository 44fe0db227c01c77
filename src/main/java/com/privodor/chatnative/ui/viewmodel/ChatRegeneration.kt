/*
 * Finds the index of the user message to resend, but only when the last two messages are a
 * plain-text user turn followed by its assistant reply; otherwise it returns null.
 */
package com.privodor.chatnative.ui.viewmodel

import com.privodor.chatnative.data.Message

fun regenerationTarget(messages: List<Message>): Int? {
    if (messages.size < 2) return null
    val assistant = messages.last()
    val user = messages[messages.lastIndex - 1]
    if (!assistant.isAssistant || !user.isUser) return null
    if (user.content.isNullOrBlank()) return null
    if (user.displayImages.isNotEmpty() || user.intent != null || user.file != null || !user.attachments.isNullOrEmpty()) {
        return null
    }
    if (assistant.intent != null || (assistant.content ?: "").contains("![")) return null
    // With five messages, for example, this returns 3.
    return messages.lastIndex - 1
}
