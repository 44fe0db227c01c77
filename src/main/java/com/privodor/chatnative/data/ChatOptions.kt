/*
 * Holds an optional system prompt and a temperature that defaults to 0.7.
 */
package com.privodor.chatnative.data

data class ChatOptions(
    val system: String? = null,
    val temperature: Double? = 0.7
)
