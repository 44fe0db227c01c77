package com.privodor.chatnative.ui

/** 建议项：标题、说明和提示词。 */
internal data class Suggestion(val title: String, val detail: String, val prompt: String)
