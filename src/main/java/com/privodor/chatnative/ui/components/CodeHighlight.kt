package com.privodor.chatnative.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.withStyle
import com.privodor.chatnative.ui.theme.CodeColors

private val KEYWORDS = setOf(
    "as", "async", "await", "break", "case", "catch", "class", "const", "continue", "def", "default",
    "do", "elif", "else", "enum", "export", "extends", "false", "final", "finally", "fn", "for",
    "from", "fun", "func", "function", "if", "import", "in", "interface", "is", "let", "match",
    "new", "nil", "none", "nonlocal", "None", "null", "object", "package", "private", "public",
    "return", "self", "static", "struct", "super", "switch", "this", "throw", "true", "True",
    "False", "try", "type", "val", "var", "void", "when", "while", "with", "yield",
)

/** `#` 开头注释的语言；其余语言只认 `//` 与 `/* */`。 */
private val HASH_COMMENT_LANGS = setOf("python", "py", "bash", "sh", "shell", "ruby", "rb", "yaml", "yml", "toml", "r")

/**
 * 简单的逐字符语法高亮：注释、字符串、数字与关键字，其余原样输出。
 */
fun highlightCode(code: String, lang: String, colors: CodeColors): AnnotatedString = buildAnnotatedString {
    val hashComments = lang.lowercase() in HASH_COMMENT_LANGS
    var i = 0
    while (i < code.length) {
        val c = code[i]
        val end = when {
            code.startsWith("//", i) || (hashComments && c == '#') ->
                code.indexOf('\n', i).let { if (it < 0) code.length else it }
            code.startsWith("/*", i) ->
                code.indexOf("*/", i + 2).let { if (it < 0) code.length else it + 2 }
            c == '"' || c == '\'' || c == '`' -> {
                var j = i + 1
                while (j < code.length && code[j] != c && code[j] != '\n') j += if (code[j] == '\\') 2 else 1
                minOf(j + 1, code.length)
            }
            c.isDigit() -> {
                var j = i
                while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '.' || code[j] == '_')) j++
                j
            }
            c.isLetter() || c == '_' -> {
                var j = i
                while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '_')) j++
                j
            }
            else -> i + 1
        }
        val token = code.substring(i, end)
        val style = when {
            c == '/' && end - i > 1 || hashComments && c == '#' -> SpanStyle(color = colors.comment, fontStyle = FontStyle.Italic)
            c == '"' || c == '\'' || c == '`' -> SpanStyle(color = colors.string)
            c.isDigit() -> SpanStyle(color = colors.number)
            token in KEYWORDS -> SpanStyle(color = colors.keyword)
            else -> null
        }
        if (style != null) withStyle(style) { append(token) } else append(token)
        i = end
    }
}
