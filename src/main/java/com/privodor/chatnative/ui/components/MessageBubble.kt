/*
 * Renders chat messages as Compose UI. MessageBubble picks one of two layouts by isUser: a
 * right-aligned user layout with images, document cards and long-press-to-copy text, or an
 * assistant layout. The assistant layout splits its content into reasoning and answer with
 * splitThinking. While a thought is still open during streaming it shows a one-line live
 * ThinkingLine; otherwise, if reasoning exists, it shows a collapsible ThinkingFold. The Markdown
 * answer follows, and copy/regenerate actions appear once streaming ends. Image paths go through
 * resolveImageUrl so relative server paths load from BuildConfig.BASE_URL, and PulsingDots is the
 * animated indicator shared by ThinkingLine and ThinkingBubble.
 */
package com.privodor.chatnative.ui.components

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.privodor.chatnative.BuildConfig
import com.privodor.chatnative.data.AttachmentPayload
import com.privodor.chatnative.data.lastThoughtLine
import com.privodor.chatnative.data.splitThinking
import com.privodor.chatnative.ui.theme.AppTheme
import kotlinx.coroutines.delay

/** 把相对路径(/uploads/...)补成可拉的绝对 URL;已是 http(s)/data/content/file 的原样返回 */
fun resolveImageUrl(path: String): String = when {
    // These scheme prefixes already name a loadable source, so they are tested first and returned
    // untouched; only paths matching none of them get the base URL.
    path.startsWith("http://") || path.startsWith("https://") ||
        path.startsWith("data:") || path.startsWith("content:") ||
        path.startsWith("file:") -> path
    path.startsWith("/") -> BuildConfig.BASE_URL.trimEnd('/') + path
    else -> BuildConfig.BASE_URL.trimEnd('/') + "/" + path
}

/**
 * Single entry point for one message. images and documents are used only on the user path, while
 * streaming, onImageDownloadClick and onRegenerate are used only on the assistant path.
 */
@Composable
fun MessageBubble(
    content: String,
    isUser: Boolean,
    modifier: Modifier = Modifier,
    images: List<String> = emptyList(),
    streaming: Boolean = false,
    onImageDownloadClick: ((String) -> Unit)? = null,
    onRegenerate: (() -> Unit)? = null,
    documents: List<AttachmentPayload> = emptyList(),
) {
    if (isUser) UserMessage(content, images, documents, modifier)
    else AssistantMessage(content, streaming, modifier, onImageDownloadClick, onRegenerate)
}

/** 用户消息:无头像,右对齐气泡 + 图片 + 附件 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun UserMessage(
    content: String,
    images: List<String>,
    documents: List<AttachmentPayload>,
    modifier: Modifier,
) {
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The bubble cap is 82% of the current screen width, so a 400dp-wide screen gives 328dp. It is
    // read from the configuration, so it follows rotation.
    val bubbleMaxWidth = (configuration.screenWidthDp * 0.82f).dp

    // The wide 48dp start padding together with Alignment.End keeps user content pushed to the
    // right and off the left edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 48.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each image is a fixed 180dp cropped square. The background colour fills the square while
        // the image loads or if it fails to load.
        images.forEach { url ->
            AsyncImage(
                model = resolveImageUrl(url),
                contentDescription = "",
                modifier = Modifier
                    .size(180.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentScale = ContentScale.Crop,
            )
        }
        // Document cards come after the images and before the text, capped to the same width as
        // the text bubble.
        documents.forEach { doc ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                modifier = Modifier.widthIn(max = bubbleMaxWidth)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = doc.name,
                        style = MaterialTheme.typography.labelLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // Takes the text after the last dot and uppercases it: "report.pdf" gives
                    // "PDF", "a.tar.gz" gives "GZ", and a name with no dot falls back to "FILE".
                    val ext = doc.name.substringAfterLast('.', "FILE").uppercase()
                    Text(
                        text = "$ext",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // Skipping blank text means an image-only or file-only message shows no empty bubble.
        if (content.isNotBlank()) {
            // Long-press copies the whole raw content with haptic feedback and a short toast.
            // onClick is an empty lambda, so a tap does nothing. clip comes before background so
            // the fill is rounded, and the inner padding comes after the click handler so the
            // padded area also receives the press.
            Text(
                text = content,
                style = MaterialTheme.typography.bodyLarge,
                color = AppTheme.chat.onUserBubble,
                modifier = Modifier
                    .widthIn(max = bubbleMaxWidth)
                    .clip(RoundedCornerShape(20.dp))
                    .background(AppTheme.chat.userBubble)
                    .combinedClickable(
                        onLongClickLabel = "",
                        onLongClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            clipboard.setText(AnnotatedString(content))
                            Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
                        },
                        onClick = {},
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/** AI 消息:无头像;可折叠思考 + Markdown 正文 + 操作栏 */
@Composable
private fun AssistantMessage(
    content: String,
    streaming: Boolean,
    modifier: Modifier,
    onImageDownloadClick: ((String) -> Unit)?,
    onRegenerate: (() -> Unit)?,
) {
    // Parsing reruns only when content changes. While streaming, every new chunk changes content,
    // so the text is re-split on each update.
    val split = remember(content) { splitThinking(content) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
    ) {
        // While streaming with an open thought, only its latest line is shown. Once streaming
        // stops, the else branch is tested instead, so a leftover open thought appears in the
        // fold.
        if (split.thinkingOpen && streaming) {
            ThinkingLine(lastThoughtLine(split.openThought))
        } else if (split.hasThinking) {
            // Completed thoughts are followed by the open one if it is not null, separated by
            // blank lines: ["a","b"] with no open thought gives "a\n\nb".
            val full = (split.thoughts + listOfNotNull(split.openThought)).joinToString("\n\n")
            ThinkingFold(full)
        }
        val bodyText = if (streaming && split.answer.isNotBlank()) split.answer + "" else split.answer
        // While the model is still only thinking the answer is blank, so no empty Markdown block
        // is drawn.
        if (bodyText.isNotBlank()) {
            MarkdownText(bodyText, onImageDownloadClick = onImageDownloadClick)
        }
        // Actions appear only after streaming finishes and only for a non-blank answer. Copy uses
        // the answer alone, without the reasoning.
        if (!streaming && split.answer.isNotBlank()) {
            MessageActions(text = split.answer, onRegenerate = onRegenerate)
        }
    }
}

/** 消息操作:复制 / 重新生成 */
@Composable
private fun MessageActions(text: String, onRegenerate: (() -> Unit)?) {
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    // copied swaps the copy icon for a check mark until the effect below resets it.
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied: when it turns true, the effect waits 1800 ms and then clears it. Tapping
    // again while it is still true leaves the key unchanged, so the timer is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1800)
            copied = false
        }
    }
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copy works by writing the text to the clipboard and then setting copied, which starts
        // the reset timer.
        IconButton(
            onClick = {
                clipboard.setText(AnnotatedString(text))
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                copied = true
            },
            modifier = Modifier.size(36.dp).padding(start = 0.dp),
        ) {
            Icon(
                imageVector = if (copied) Icons.Default.Check else Icons.Outlined.ContentCopy,
                contentDescription = if (copied) "" else "",
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
        }
        // With no regenerate callback the button is left out entirely, so the row holds only the
        // copy button.
        if (onRegenerate != null) {
            IconButton(
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onRegenerate()
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Autorenew,
                    contentDescription = "",
                    modifier = Modifier.size(18.dp),
                    tint = tint,
                )
            }
        }
    }
}

/** 流式思考期间:单行实时展示「当前在想什么」 */
@Composable
fun ThinkingLine(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PulsingDots()
        val shown = if (text.isBlank()) "" else "$text"
        // One line with an ellipsis keeps the row's height fixed while the streamed thought keeps
        // growing.
        Text(
            text = shown,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 思考已完成:胶囊标签(灯泡 + 标签文字 + 展开箭头),点击展开推理正文(含缩进竖线) */
@Composable
fun ThinkingFold(thought: String, modifier: Modifier = Modifier) {
    // Keying the saved state on the thought's hash keeps the expanded flag across configuration
    // changes. When the thought text changes, the key changes and the fold starts collapsed again.
    var expanded by rememberSaveable(thought.hashCode()) { mutableStateOf(false) }
    // The chevron turns smoothly between 0° and 180°, so it points up while expanded.
    val chevronRotation by animateFloatAsState(if (expanded) 180f else 0f, label = "chevron")
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // 胶囊标签:灯泡 + 标签文字 + 展开箭头,点击切换
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .clickable { expanded = !expanded }
                .padding(start = 10.dp, end = 6.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Lightbulb,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Icon(
                imageVector = Icons.Outlined.ExpandMore,
                contentDescription = if (expanded) "收起思考过程" else "展开思考过程",
                modifier = Modifier.size(18.dp).rotate(chevronRotation),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The reasoning body fades and slides in and out, so toggling does not make the list jump
        // abruptly.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // IntrinsicSize.Min sizes the row to its content, which lets the 2dp bar's
            // fillMaxHeight match the height of the text beside it.
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
            ) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(AppTheme.chat.quoteBar),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = thought,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** 占位气泡:跳动圆点 + 提示文字 */
@Composable
fun ThinkingBubble(modifier: Modifier = Modifier, label: String = "") {
    // A placeholder row of pulsing dots beside an optional label, with padding that matches the
    // assistant message margins.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PulsingDots()
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun PulsingDots(modifier: Modifier = Modifier) {
    // The phase climbs from 0 to 3 over 1200 ms and then jumps back to 0, sweeping once across the
    // three dots per cycle.
    val transition = rememberInfiniteTransition(label = "dots")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(3) { i: Int ->
            // 当前相位与圆点位置的距离,越近越不透明
            val local = kotlin.math.abs(phase - i - 0.5f).coerceAtMost(1.5f)
            // alpha is applied before clip and background, so it fades the whole dot.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .alpha(1f - local / 2f)
                    .clip(CircleShape)
                    .background(
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
            )
        }
    }
}
