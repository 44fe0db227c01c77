/*
 * Adapts an item-based content type function into an index-based lookup over the list.
 */
package com.privodor.chatnative.ui

/** 用 contentType 函数为指定索引的条目提供 content type */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
