/*
 * One labelled answer's model, accumulated text, and done/error flags.
 */
package com.privodor.chatnative.data

data class MultiAnswer(
    val answerId: String,
    val label: String,
    val model: String = "",
    val text: String = "",
    val done: Boolean = false,
    val error: Boolean = false,
)
