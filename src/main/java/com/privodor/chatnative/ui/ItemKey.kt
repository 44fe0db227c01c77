package com.privodor.chatnative.ui

/** 用 key 函数为指定索引的条目生成 LazyList key */
internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items; the key function sees only the element.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
