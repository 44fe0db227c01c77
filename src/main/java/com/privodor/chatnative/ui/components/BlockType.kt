package com.privodor.chatnative.ui.components

/** Markdown 块类型，决定 [MdBlock] 用到哪些字段。 */
enum class BlockType {
    HEADING, CODE, QUOTE, LIST, TABLE, RULE, PARAGRAPH
}
