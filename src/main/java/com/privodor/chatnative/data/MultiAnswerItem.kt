/*
 * Identifies one labelled answer and its model, without text or status.
 */
package com.privodor.chatnative.data

data class MultiAnswerItem(
    val answerId: String,
    val label: String,
    val model: String = "",
)
