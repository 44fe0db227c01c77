/*
 * Renders a Markdown string as Compose UI by turning it into blocks once per input and drawing
 * each block with its own composable. Headings, lists, table cells and paragraphs all format
 * inline text through buildInline, which marks links with a "url" string annotation. Only
 * MarkdownParagraph reads that annotation to open links. Paragraphs are first split around image
 * syntax so images appear as separate async-loaded views. Quotes call MarkdownText again on their
 * inner text, so nesting follows the quoted content.
 */
package com.privodor.chatnative.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.privodor.chatnative.ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * Matches image syntax and captures only the URL in group 1, with no whitespace allowed, followed
 * by an optional quoted title; for `![alt](a.png "t")` group 1 is `a.png`.
 */
private val imageRegex = Regex("""!\[[^\]]*\]\(([^)\s]+)(?:\s+"[^"]*")?\)""")

/**
 * Entry point for a whole Markdown string; a non-null onImageDownloadClick adds a download button
 * to every image, including images inside quotes.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    onImageDownloadClick: ((String) -> Unit)? = null,
) {
    // Keyed on markdown, so parsing reruns only when the text changes, not on every recomposition.
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    // One selection region around all blocks lets a drag select across several blocks.
    SelectionContainer {
        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            blocks.forEach { block -> RenderBlock(block, onImageDownloadClick) }
        }
    }
}

/**
 * Maps each block type to its composable and passes only the fields that type uses; the callback
 * reaches only quotes and paragraphs, since only they can contain images.
 */
@Composable
private fun RenderBlock(block: MdBlock, onImageDownloadClick: ((String) -> Unit)?) {
    when (block.type) {
        BlockType.HEADING -> HeadingBlock(block.level, block.text)
        BlockType.CODE -> CodeBlock(block.lang, block.code)
        BlockType.QUOTE -> QuoteBlock(block.text, onImageDownloadClick)
        BlockType.LIST -> ListBlock(block.items)
        BlockType.TABLE -> TableBlock(block.header, block.rows)
        BlockType.RULE -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = AppTheme.chat.divider,
        )
        BlockType.PARAGRAPH -> ParagraphBlock(block.text, onImageDownloadClick)
    }
}

/**
 * Shared inline formatter that caches the AnnotatedString per text and palette; a theme switch
 * changes the palette and rebuilds the link and code colours.
 */
@Composable
private fun inlineText(text: String): AnnotatedString {
    val chat = AppTheme.chat
    return remember(text, chat) { buildInline(text, chat.link, chat.inlineCodeBackground) }
}

@Composable
private fun HeadingBlock(level: Int, text: String) {
    // Levels 1 to 3 get fixed sizes (21, 19 and 17 sp); level 4 and deeper keep the theme's
    // titleMedium size, and every level is forced to SemiBold below.
    val style = when (level) {
        1 -> MaterialTheme.typography.titleLarge.copy(fontSize = 21.sp, lineHeight = 30.sp)
        2 -> MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, lineHeight = 28.sp)
        3 -> MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, lineHeight = 26.sp)
        else -> MaterialTheme.typography.titleMedium
    }
    Text(
        text = inlineText(text),
        modifier = Modifier.padding(top = if (level <= 2) 6.dp else 2.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = style.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Code block with a header row holding the language label and a copy button, over a horizontally
 * scrolling, highlighted body.
 */
@Composable
private fun CodeBlock(lang: String, code: String) {
    val palette = AppTheme.chat
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    // copied drives the check icon and the changed label; the effect below resets it after 1800
    // ms.
    var copied by remember { mutableStateOf(false) }
    // The effect is keyed on copied, so it restarts only when the value changes; a second tap
    // while copied is already true does not extend the timer.
    LaunchedEffect(copied) { if (copied) { delay(1800); copied = false } }
    // Highlighting is cached and rebuilt only when the code, the language or the palette changes.
    val highlighted = remember(code, lang, palette) { highlightCode(code, lang, palette.code) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.codeBackground)
            .border(1.dp, palette.divider, RoundedCornerShape(12.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.codeHeader)
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank language falls back to a fixed label; weight(1f) pushes the copy button to
            // the end of the row.
            Text(
                text = lang.ifBlank { "代码" },
                modifier = Modifier.weight(1f),
                color = palette.codeLabel,
                style = MaterialTheme.typography.labelMedium,
            )
            // The whole icon-and-label row is the tap target, so the touch area is larger than the
            // 14 dp icon.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        clipboard.setText(AnnotatedString(code))
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        copied = true
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (copied) Icons.Default.Check else Icons.Outlined.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.codeLabel,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = if (copied) "已复制" else "复制",
                    color = palette.codeLabel,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // horizontalScroll keeps long lines unwrapped, so indentation stays aligned instead of
        // wrapping.
        Text(
            text = highlighted,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = palette.codeText,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Quote: a thin bar beside the quoted text, with that text rendered as full Markdown.
 */
@Composable
private fun QuoteBlock(text: String, onImageDownloadClick: ((String) -> Unit)?) {
    // IntrinsicSize.Min gives the row a definite height, so the bar's fillMaxHeight stretches to
    // the quoted text's height.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(AppTheme.chat.quoteBar),
        )
        Spacer(Modifier.width(12.dp))
        // Recursive call, so quotes may hold headings, code, lists or further quotes.
        Box(modifier = Modifier.weight(1f)) { MarkdownText(text, onImageDownloadClick = onImageDownloadClick) }
    }
}

/**
 * Splits a paragraph into text runs and images, in source order.
 */
@Composable
private fun ParagraphBlock(text: String, onImageDownloadClick: ((String) -> Unit)?) {
    // Each pair is (text, null) for prose or ("", url) for an image; for "Look ![a](u.png) here"
    // the list is ("Look ", null), ("", "u.png"), (" here", null).
    val parts = remember(text) {
        val segments = mutableListOf<Pair<String, String?>>()
        var last = 0
        imageRegex.findAll(text).forEach { m ->
            val before = text.substring(last, m.range.first)
            if (before.isNotBlank()) segments += before to null
            // The image syntax itself is not kept as text.
            segments += "" to m.groupValues[1]
            // range.last is inclusive, so +1 moves past the closing parenthesis.
            last = m.range.last + 1
        }
        val tail = text.substring(last)
        if (tail.isNotBlank()) segments += tail to null
        segments
    }
    // Holds for zero parts (blank text) or one prose part, and then the original untrimmed text is
    // rendered as one paragraph.
    if (parts.size <= 1 && parts.firstOrNull()?.second == null) {
        MarkdownParagraph(text)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        parts.forEach { (segment, imageUrl) ->
            if (imageUrl != null) {
                // The raw URL passes through resolveImageUrl before loading, and the download
                // callback receives that resolved value.
                MarkdownImage(resolveImageUrl(imageUrl), onImageDownloadClick)
            } else if (segment.isNotBlank()) {
                MarkdownParagraph(segment.trim())
            }
        }
    }
}

/**
 * Full-width image with spinner and broken-image placeholders; the download button is drawn over
 * the image's bottom-right corner.
 */
@Composable
private fun MarkdownImage(url: String, onImageDownloadClick: ((String) -> Unit)?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        SubcomposeAsyncImage(
            model = url,
            contentDescription = "图片",
            modifier = Modifier.fillMaxWidth(),
            loading = {
                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            },
            error = {
                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.BrokenImage, contentDescription = null)
                }
            },
            contentScale = ContentScale.FillWidth,
        )
        // With a null callback no button is drawn at all.
        if (onImageDownloadClick != null) {
            IconButton(
                onClick = {
                    onImageDownloadClick(url)
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = Color.Black.copy(alpha = 0.55f),
                    contentColor = Color.White,
                ),
            ) {
                Icon(Icons.Default.Download, contentDescription = null)
            }
        }
    }
}

/**
 * Indents each item by level × 18 dp, so level 2 starts 36 dp in.
 */
@Composable
private fun ListBlock(items: List<ListItem>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { item ->
            Row(modifier = Modifier.padding(start = (item.level * 18).dp), verticalAlignment = Alignment.Top) {
                // Ordered items show their number whatever their level; unordered items change
                // bullet shape by depth, and level 2 and deeper share the square.
                val bullet = when {
                    item.ordered -> "${item.number}."
                    item.level == 0 -> "•"
                    item.level == 1 -> "◦"
                    else -> "▪"
                }
                Text(
                    text = bullet,
                    modifier = Modifier.widthIn(min = if (item.ordered) 24.dp else 18.dp),
                    color = if (item.ordered) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = inlineText(item.text),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * Table with column widths taken from the cell contents; the whole table scrolls sideways when it
 * is wider than the screen.
 */
@Composable
private fun TableBlock(header: List<String>, rows: List<List<String>>) {
    // widths is indexed from the header, so a table with no header draws nothing.
    if (header.isEmpty()) return
    val palette = AppTheme.chat
    // Each unit becomes 8 dp plus 24 dp, which covers the 12 dp padding on each side; 10 units
    // give 104 dp.
    val widths = remember(header, rows) { tableColumnUnits(header, rows).map { (it * 8 + 24).dp } }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, palette.divider, RoundedCornerShape(10.dp))
            .horizontalScroll(rememberScrollState()),
    ) {
        Column {
            Row(modifier = Modifier.background(palette.tableHeader)) {
                header.forEachIndexed { i, cell ->
                    Text(
                        text = inlineText(cell),
                        modifier = Modifier.width(widths[i]).padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // Each row is preceded by a divider as wide as the sum of all column widths, so it
            // spans the full scrolled width.
            rows.forEach { row ->
                HorizontalDivider(modifier = Modifier.width(widths.fold(0.dp) { a, w -> a + w }), color = palette.divider)
                Row {
                    // A row with more cells than the header gives the extra cells the last
                    // column's width.
                    row.forEachIndexed { i, cell ->
                        Text(
                            text = inlineText(cell),
                            modifier = Modifier.width(if (i < widths.size) widths[i] else widths.last()).padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The only renderer whose links react to taps; headings, list items and table cells show link
 * styling without opening anything.
 */
@Composable
private fun MarkdownParagraph(text: String) {
    val context = LocalContext.current
    val annotated = inlineText(text)
    val baseStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    // A tap looks up the first "url" annotation at the tapped character offset and opens it with
    // ACTION_VIEW.
    ClickableText(
        text = annotated,
        style = baseStyle,
        onClick = { offset ->
            annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.item?.let { url ->
                runCatching {
                    // runCatching drops any exception from startActivity, such as when no app
                    // handles the URI, so a tap on such a link does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        },
    )
}

/**
 * Single left-to-right scan in which the first matching branch wins on each step: bold, strike,
 * code, image skip, link, bare URL, italic, then a plain character.
 */
fun buildInline(
    text: String,
    linkColor: Color,
    codeBackground: Color = Color(0x22808080),
): AnnotatedString = buildAnnotatedString {
    // Every branch advances i by at least one, so the loop always ends.
    var i = 0
    while (i < text.length) {
        when {
            // Checked before italic, so "**" is read as bold and never as two italic markers.
            text.startsWith("**", i) -> {
                val end = text.indexOf("**", i + 2)
                // Requires at least one character inside: for "**a**" end is 3 and the text
                // becomes bold "a" with i = 5, while "****" falls back to a literal '*'.
                if (end > i + 2) {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(buildInline(text.substring(i + 2, end), linkColor, codeBackground))
                    }
                    i = end + 2
                } else { append(text[i]); i += 1 }
            }

            // Unlike bold, the struck text is appended as is, so markers inside it are not parsed.
            text.startsWith("~~", i) -> {
                val end = text.indexOf("~~", i + 2)
                if (end > i + 2) {
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                        append(text.substring(i + 2, end))
                    }
                    i = end + 2
                } else { append(text[i]); i += 1 }
            }

            // Inline code content is appended verbatim, so asterisks or brackets inside backticks
            // stay literal.
            text.startsWith("`", i) -> {
                val end = text.indexOf('`', i + 1)
                if (end > i + 1) {
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 0.9.em, background = codeBackground)) {
                        append(text.substring(i + 1, end))
                    }
                    i = end + 1
                } else { append(text[i]); i += 1 }
            }

            // Image syntax was already split out by ParagraphBlock; here it is skipped up to the
            // next ')', and with no ')' only the '!' is dropped.
            text.startsWith("![", i) -> {
                val end = text.indexOf(')', i)
                i = if (end > i) end + 1 else i + 1
            }

            // Link of the form [label](url), with the label shown underlined and the URL stored as
            // an annotation.
            text.startsWith("[", i) -> {
                val close = text.indexOf(']', i)
                // The '(' must directly follow ']', so "[a] (b)" stays plain text.
                val openParen = if (close > 0 && close + 1 < text.length && text[close + 1] == '(') close + 1 else -1
                val end = if (openParen > 0) text.indexOf(')', openParen) else -1
                // For "[x](y)" close is 2, openParen 3 and end 5, so the label is "x" and the URL
                // "y".
                if (close > i && openParen > close && end > openParen) {
                    val label = text.substring(i + 1, close)
                    val url = text.substring(openParen + 1, end)
                    // The annotation spans only the label; MarkdownParagraph looks up this "url"
                    // tag on tap.
                    pushStringAnnotation("url", url)
                    withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) { append(label) }
                    pop()
                    i = end + 1
                } else { append(text[i]); i += 1 }
            }

            (text.startsWith("https://", i) || text.startsWith("http://", i)) &&
                (i == 0 || !text[i - 1].isLetterOrDigit()) -> {
                var end = i
                while (end < text.length && text[end] !in URL_STOP) end++
                while (end > i && text[end - 1] in ".,;:!?)]") end--
                val url = text.substring(i, end)
                pushStringAnnotation("url", url)
                withStyle(SpanStyle(color = linkColor)) { append(url) }
                pop()
                i = end
            }

            // Italic: `*` anywhere, `_` only when it isn't part of a word.
            (text.startsWith("*", i) ||
                (text.startsWith("_", i) &&
                    (i == 0 || !text[i - 1].isLetterOrDigit() && text[i - 1] != '_') &&
                    i + 1 < text.length && !text[i + 1].isWhitespace() && text[i + 1] != '_')) -> {
                // The marker is either '*' or '_', and it closes only on the same character.
                val marker = text[i]
                var end = text.indexOf(marker, i + 1)
                if (marker == '_') {
                    // Skip closing underscores preceded by whitespace or followed by word characters.
                    while (end >= 0 &&
                        (text[end - 1].isWhitespace() || end + 1 < text.length && (text[end + 1].isLetterOrDigit() || text[end + 1] == '_'))
                    ) end = text.indexOf(marker, end + 1)
                }
                // The italic text must be at least one character long and is appended without
                // further parsing; with no closer, or an empty pair, the marker stays literal.
                if (end > i + 1) {
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(text.substring(i + 1, end)) }
                    i = end + 1
                } else {
                    append(text[i])
                    i += 1
                }
            }

            else -> {
                append(text[i])
                i += 1
            }
        }
    }
}

/**
 * Characters that end a bare URL: whitespace, quotes, angle brackets and several full-width
 * punctuation marks, so a URL directly followed by such a mark stops before it.
 */
private val URL_STOP = setOf(' ', '\n', '\t', '）', '，', '。', '；', '、', '」', '】', '>', '<', '"', '\'')
