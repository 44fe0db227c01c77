/*
 * Bundles the chat colours into one immutable value that AppTheme.chat reads from LocalChatColors;
 * the token colours for code sit nested in the code field.
 */
package com.privodor.chatnative.ui.theme

import androidx.compose.ui.graphics.Color

data class ChatColors(
    val userBubble: Color,
    val onUserBubble: Color,
    val codeBackground: Color,
    val codeHeader: Color,
    val codeText: Color,
    val codeLabel: Color,
    val inlineCodeBackground: Color,
    val link: Color,
    val quoteBar: Color,
    val tableHeader: Color,
    val divider: Color,
    val code: CodeColors,
)
