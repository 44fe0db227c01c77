/*
 * All fields but type default to empty, zero or true (closed), so a block can be built from its
 * type alone.
 */
package com.privodor.chatnative.ui.components

data class MdBlock(
    val type: BlockType,
    val text: String = "",
    val code: String = "",
    val lang: String = "",
    val level: Int = 0,
    val closed: Boolean = true,
    val items: List<ListItem> = emptyList(),
    val header: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
)
