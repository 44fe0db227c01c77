/*
 * Separates <think> reasoning blocks from a message's answer text. splitThinking does the parsing;
 * stripThinking reuses it to keep only the answer, and lastThoughtLine builds a one-line preview
 * of thought text.
 */
package com.privodor.chatnative.data

private val CLOSED_BLOCK = Regex("<think>([\\s\\S]*?)</think>", RegexOption.IGNORE_CASE)
private val OPEN_BLOCK = Regex("<think>([\\s\\S]*)$", RegexOption.IGNORE_CASE)

/**
 * 拆分 `<think>` 思考块与正文。容错：没有闭合标签时把剩余内容全部当作
 * 正在进行的思考（用于流式占位 UI）。
 */
fun splitThinking(content: String?): ThinkSplit {
    val src = content.orEmpty()
    if (!src.contains("<think>", ignoreCase = true)) return ThinkSplit(emptyList(), null, src)

    // The lazy match pairs each open tag with its nearest closing tag, and blank blocks are
    // dropped.
    val thoughts = CLOSED_BLOCK.findAll(src).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
    var stripped = src.replace(CLOSED_BLOCK, "")
    var open: String? = null
    // Closed blocks are removed first, so this greedy match sees only an unclosed tag. For
    // example, "<think>a</think>Hi<think>b" gives thoughts [a], open thought b and answer Hi.
    val openMatch = OPEN_BLOCK.find(stripped)
    if (openMatch != null) {
        open = openMatch.groupValues[1].trim()
        stripped = stripped.removeRange(openMatch.range)
    }
    return ThinkSplit(thoughts, open, stripped.trim())
}

/** 历史消息清洗：去掉思考块后只剩正文（用于回传后端）。 */
fun stripThinking(content: String?): String {
    // Null becomes an empty answer; text without a tag comes back unchanged.
    if (content == null || !content.contains("<think>", ignoreCase = true)) return content.orEmpty()
    return splitThinking(content).answer
}

/** 折叠态单行预览：思考内容的最后一条非空行，超长截断。 */
fun lastThoughtLine(thought: String?, maxChars: Int = 80): String {
    val line = (thought.orEmpty().lines().lastOrNull { it.trim().isNotEmpty() } ?: "").trim()
    return if (line.length <= maxChars) line else line.take(maxChars) + ""
}
