package com.privodor.chatnative.ui

/** 默认 content type：始终为 null */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Single shared instance; every item gets null, so all share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
