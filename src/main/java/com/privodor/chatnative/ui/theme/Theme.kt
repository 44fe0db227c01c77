package com.privodor.chatnative.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF3B5BDB),
    onPrimary = Color.White,
    secondary = Color(0xFF5C677D),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1B1C1F),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B1C1F),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9DB2FF),
    onPrimary = Color(0xFF0B1A4D),
    secondary = Color(0xFFBCC5D6),
    background = Color(0xFF131416),
    onBackground = Color(0xFFE4E5E8),
    surface = Color(0xFF131416),
    onSurface = Color(0xFFE4E5E8),
)

private val LightChatColors = ChatColors(
    userBubble = Color(0xFFEEF1F6),
    onUserBubble = Color(0xFF1B1C1F),
    codeBackground = Color(0xFFF6F8FA),
    codeHeader = Color(0xFFEAEEF2),
    codeText = Color(0xFF24292F),
    codeLabel = Color(0xFF57606A),
    inlineCodeBackground = Color(0x22808080),
    link = Color(0xFF0969DA),
    quoteBar = Color(0xFFD0D7DE),
    tableHeader = Color(0xFFF0F3F6),
    divider = Color(0xFFD8DEE4),
    code = CodeColors(
        keyword = Color(0xFFCF222E),
        string = Color(0xFF0A3069),
        comment = Color(0xFF6E7781),
        number = Color(0xFF0550AE),
    ),
)

private val DarkChatColors = ChatColors(
    userBubble = Color(0xFF2A2C31),
    onUserBubble = Color(0xFFE4E5E8),
    codeBackground = Color(0xFF1C1F24),
    codeHeader = Color(0xFF262A30),
    codeText = Color(0xFFD6DAE0),
    codeLabel = Color(0xFF9AA3AE),
    inlineCodeBackground = Color(0x33A0A0A0),
    link = Color(0xFF6CB6FF),
    quoteBar = Color(0xFF444C56),
    tableHeader = Color(0xFF22272E),
    divider = Color(0xFF373E47),
    code = CodeColors(
        keyword = Color(0xFFFF7B72),
        string = Color(0xFFA5D6FF),
        comment = Color(0xFF8B949E),
        number = Color(0xFF79C0FF),
    ),
)

val LocalChatColors = staticCompositionLocalOf { LightChatColors }

/** 主题模式：0 跟随系统，1 浅色，2 深色（与 SessionManager.normalizeThemeMode 一致）。 */
fun resolveDarkTheme(mode: Int, systemDark: Boolean): Boolean = when (mode) {
    1 -> false
    2 -> true
    else -> systemDark
}

@Composable
fun AYWChatNativeTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalChatColors provides if (darkTheme) DarkChatColors else LightChatColors) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
