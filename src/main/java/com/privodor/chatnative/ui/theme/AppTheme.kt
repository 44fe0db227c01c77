/*
 * Reads the chat colours from LocalChatColors, so the getter works only inside composition.
 */
package com.privodor.chatnative.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val chat: ChatColors
        @Composable get() = LocalChatColors.current
}
