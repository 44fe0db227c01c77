package com.privodor.chatnative.ui.components

/** 列表项：嵌套层级（0 起）、是否有序、原序号与正文。 */
data class ListItem(
    val level: Int,
    val ordered: Boolean,
    val number: Int,
    val text: String,
)
