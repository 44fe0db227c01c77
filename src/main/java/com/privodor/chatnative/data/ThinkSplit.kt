package com.privodor.chatnative.data

/**
 * Holds splitThinking's result. An unclosed tag gives a non-null openThought, even when it is
 * empty, and that marks thinking as still in progress.
 */
data class ThinkSplit(
    /** 已闭合的思考块正文（可多段） */
    val thoughts: List<String>,
    /** 正在流式生成、尚未闭合的思考正文 */
    val openThought: String?,
    /** 去掉所有 think 块后的正文答案 */
    val answer: String,
) {
    val hasThinking: Boolean get() = thoughts.isNotEmpty() || openThought != null

    /** 思考是否仍在进行（有未闭合的开标签） */
    val thinkingOpen: Boolean get() = openThought != null
}
