/*
 * Groups four token colours (keyword, string, comment and number), reached through
 * ChatColors.code.
 */
package com.privodor.chatnative.ui.theme

import androidx.compose.ui.graphics.Color

data class CodeColors(
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
)
