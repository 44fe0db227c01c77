/*
 * Adapts a key function that takes index and item into an index-only lookup.
 */
package com.privodor.chatnative.ui

/** 将列表索引与对应消息一起传给稳定 key 生成函数 */
internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
