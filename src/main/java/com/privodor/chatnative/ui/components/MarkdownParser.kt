/*
 * Turns a Markdown string into a flat list of MdBlock values by walking its lines with one shared
 * index cursor, and also sizes table columns for rendering. parseMarkdownBlocks wraps parseUnsafe,
 * which normalizes line endings and then, on each pass, tries block kinds in a fixed order: fence,
 * heading, rule, table, list, quote, blank line, paragraph. Each branch consumes its own lines,
 * moves the cursor past them and restarts the loop. List and paragraph branches call
 * startsOtherBlock so they stop where another block would begin. tableColumnUnits and displayUnits
 * give per-column width weights, counting characters from WIDE_BLOCKS as 2.
 */
package com.privodor.chatnative.ui.components

/**
 * 块级 Markdown 解析：索引游标逐行扫描。纯 JVM，无 Compose。
 */

// 块级正则。
private val reHeading = Regex("")
private val reUl = Regex("")
private val reOl = Regex("")
private val reRule = Regex("")
private val reFence = Regex("")
private val reTableSep = Regex("")
private val reQuote = Regex("")

// 全角块：按 2 列计算表格渲染权重（CJK 统一表意/符号/全角形式）。
private val WIDE_BLOCKS = setOf(
    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
    Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
    Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS,
    Character.UnicodeBlock.HIRAGANA,
    Character.UnicodeBlock.KATAKANA,
    Character.UnicodeBlock.HANGUL_SYLLABLES,
)

/**
 * A tab counts as 4 columns and any other character as 1; for example " \t" gives 5.
 */
private fun indentWidth(prefix: String): Int = prefix.sumOf { (if (it == '\t') 4 else 1).toInt() }

// CommonMark 有序项：分隔符后必须是空格/制表/行尾。
private fun isOrderedItem(line: String): Boolean {
    val m = reOl.matchEntire(line) ?: return false
    // rest is the text after the end of capture group 2, so the check looks only at what follows
    // that group.
    val rest = line.substring(m.groups[2]!!.range.last + 1)
    return rest.startsWith(". ") || rest.startsWith(") ") || rest.startsWith(".\t") ||
           rest.startsWith("") || rest == "." || rest == ")"
}

/**
 * A line matching reRule is never a list item, so a rule wins over a bullet pattern.
 */
private fun isListItem(line: String): Boolean =
    !reRule.matches(line) && (reUl.matches(line) || isOrderedItem(line))

/**
 * The last line can never start a table because a separator line must follow; the cheap | and -
 * checks run before the regex.
 */
private fun isTableStart(lines: List<String>, i: Int): Boolean =
    i + 1 < lines.size &&
        lines[i].contains('|') &&
        lines[i + 1].contains('|') &&
        lines[i + 1].contains('-') &&
        reTableSep.matches(lines[i + 1])

/** 按 | 切分表格行；转义竖线 \| 视为字面量不当分隔符。 */
fun splitTableRow(line: String): List<String> {
    var s = line.trim()
    // Only one leading pipe and one unescaped trailing pipe are dropped; for example "| a | b |"
    // becomes " a | b ".
    if (s.startsWith("|")) s = s.substring(1)
    if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)
    // split 不支持负向后顾：先换占位再拆，最后还原。
    return s.replace("\\|", "")
        .split(*charArrayOf())
        .map { it.trim().replace("", "|") }
}

/**
 * Mirrors the main loop's non-blank branch tests, letting paragraphs and list continuations stop
 * before a line the loop would parse as its own block.
 */
private fun startsOtherBlock(lines: List<String>, i: Int): Boolean {
    val line = lines[i]
    return reFence.matches(line) || reHeading.matches(line) || reRule.matches(line) ||
        isListItem(line) || reQuote.matches(line) || isTableStart(lines, i)
}

/** 解析失败兜底为单段落，永不抛异常。 */
fun parseMarkdownBlocks(src: String): List<MdBlock> = try {
    // Any Throwable, including a failed !! or regex error, yields the whole source as one
    // paragraph.
    parseUnsafe(src)
} catch (e: Throwable) {
    listOf(MdBlock(BlockType.PARAGRAPH, text = src))
}

private fun parseUnsafe(src: String): List<MdBlock> {
    // CRLF is replaced first so it becomes one newline rather than two.
    val normalized = src.replace("\r\n", "\n").replace('\r', '\n')
    val lines = normalized.split("\n")
    val blocks = mutableListOf<MdBlock>()
    var i = 0

    while (i < lines.size) {
        val line = lines[i]

        // 1. 围栏代码块。内容逐行按开栏缩进剥除前导空格，
        //    未闭合时吃到文档末尾并标记 closed=false。
        val fence = reFence.matchEntire(line)
        if (fence != null) {
            // The opening fence's indent caps how many leading spaces each content line loses.
            val indent = indentWidth(fence.groupValues[1])
            val marker = fence.groupValues[2]
            val lang = fence.groupValues[3]
            val code = mutableListOf<String>()
            i++
            var closed = false
            while (i < lines.size) {
                val t = lines[i].trimStart()
                // A closing line must start with the marker and hold only its first character, so
                // "````" closes a "```" fence but "```x" or "``" does not.
                if (t.startsWith(marker) && t.trimEnd().all { it == marker[0] }) {
                    closed = true
                    i++
                    break
                }
                // Only spaces are stripped here; with indent 2, "    x" becomes "  x" and "\tx" is
                // kept whole.
                code += lines[i].drop(indentWidth(lines[i].takeWhile { c -> c == ' ' }).coerceAtMost(indent))
                i++
            }
            // An unclosed fence has consumed every remaining line and is stored with closed =
            // false.
            blocks += MdBlock(BlockType.CODE, "", code.joinToString("\n").trimEnd(*charArrayOf()), lang, closed = closed)
            continue
        }

        // 2. ATX 标题
        val h = reHeading.matchEntire(line)
        if (h != null) {
            // The heading level is the length of capture group 1.
            blocks += MdBlock(BlockType.HEADING, text = h.groupValues[2], level = h.groupValues[1].length)
            i++
            continue
        }

        // 3. 分隔线
        if (reRule.matches(line)) {
            blocks += MdBlock(BlockType.RULE)
            i++
            continue
        }

        // 4. GFM 表格。列数对齐表头（缺列补空）。
        if (isTableStart(lines, i)) {
            val header = splitTableRow(lines[i])
            // Skips the header line and the separator line.
            i += 2
            val rows = mutableListOf<List<String>>()
            // The table body ends at the first blank line or line without a pipe.
            while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) {
                val cells = splitTableRow(lines[i])
                // Rows are padded or cut to the header width; with 3 header cells, [a] becomes [a,
                // "", ""] and extra cells are dropped.
                rows += List(header.size) { c -> cells.getOrElse(c) { "" } }
                i++
            }
            blocks += MdBlock(BlockType.TABLE, header = header, rows = rows)
            continue
        }

        // 5. 列表。嵌套层级按缩进宽度的有序种类映射，层级上限为 4。
        if (isListItem(line)) {
            // Raw keeps each item's indent width until nesting levels are assigned after the scan.
            data class Raw(val indent: Int, val ordered: Boolean, val number: Int, val text: String)
            val raw = mutableListOf<Raw>()

            while (i < lines.size) {
                val cur = lines[i]
                val ul = reUl.matchEntire(cur)
                when {
                    // 列表内围栏/分隔线让位给主循环开新块。
                    reFence.matches(cur) || reRule.matches(cur) -> break
                    ul != null -> {
                        raw += Raw(indentWidth(ul.groupValues[1]), false, 0, ul.groupValues[2])
                        i++
                    }
                    isOrderedItem(cur) -> {
                        val ol = reOl.matchEntire(cur)!!
                        // 有序项保留原序号，无法解析时记 1。
                        raw += Raw(indentWidth(ol.groupValues[1]), true, ol.groupValues[2].toIntOrNull() ?: 1, ol.groupValues[3])
                        i++
                    }
                    cur.isBlank() -> {
                        // 空行后跟列表：宽松列表吃掉空行继续；否则列表结束。
                        var j = i + 1
                        // If the next non-blank line is a list item the cursor jumps to it;
                        // otherwise the loop breaks with the cursor still on the blank line, which
                        // the main loop then skips.
                        while (j < lines.size && lines[j].isBlank()) j++
                        if (j < lines.size && isListItem(lines[j])) i = j else break
                    }
                    // 不是上一项的续行：列表结束。
                    raw.isEmpty() || !cur.startsWith("  ") || startsOtherBlock(lines, i) -> break
                    else -> {
                        // A line indented by two spaces is joined to the previous item's text with
                        // a newline after trimming.
                        val last = raw.removeAt(raw.lastIndex)
                        raw += last.copy(text = last.text + "\n" + cur.trim())
                        i++
                    }
                }
            }

            // Levels are ranks among distinct indent widths; indents 0, 3 and 6 give levels 0, 1
            // and 2, and any rank above 4 is capped at 4.
            val distinct = raw.map { it.indent }.distinct().sorted()
            val items = raw.map { r ->
                ListItem(level = distinct.indexOf(r.indent).coerceAtMost(4), ordered = r.ordered, number = r.number, text = r.text)
            }
            if (items.isNotEmpty()) blocks += MdBlock(BlockType.LIST, items = items)
            continue
        }

        // 6. 块引用（移除 "> " 前缀）
        if (reQuote.matches(line)) {
            val inner = mutableListOf<String>()
            while (i < lines.size) {
                // The quote ends at the first line that does not match, and only capture group 1
                // of each line is kept.
                val q = reQuote.matchEntire(lines[i]) ?: break
                inner += q.groupValues[1]
                i++
            }
            blocks += MdBlock(BlockType.QUOTE, text = inner.joinToString("\n").trimEnd(*charArrayOf()))
            continue
        }

        // 7. 空行
        if (line.isBlank()) {
            i++
            continue
        }

        // 8. 段落（收集到空行或下一个其它块开始）
        val para = mutableListOf(line)
        i++
        while (i < lines.size && lines[i].isNotBlank() && !startsOtherBlock(lines, i)) {
            para += lines[i]
            i++
        }
        blocks += MdBlock(BlockType.PARAGRAPH, text = para.joinToString("\n").trimEnd(*charArrayOf()))
    }

    return blocks
}

/**
 * 每列相对显示宽度（全角 CJK 计 2，并按列内最长单元格取宽），
 * 结果限制在 [minUnits, maxUnits] 之间。
 */
fun tableColumnUnits(header: List<String>, rows: List<List<String>>, minUnits: Int = 4, maxUnits: Int = 28): List<Int> =
    header.indices.map { c ->
        val widest = (listOf(header[c]) + rows.map { it.getOrElse(c) { "" } })
            .maxOf { displayUnits(it) }
        // For example, a widest cell of 40 units becomes 28 and one of 1 unit becomes 4.
        widest.coerceIn(minUnits, maxUnits)
    }

/**
 * Counts per UTF-16 char; "ab中" gives 1 + 1 + 2 = 4.
 */
fun displayUnits(text: String): Int = text.sumOf {
    (if (Character.UnicodeBlock.of(it) in WIDE_BLOCKS) 2 else 1).toInt()
}
