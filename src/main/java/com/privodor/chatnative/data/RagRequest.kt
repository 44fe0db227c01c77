/*
 * Holds only a single enabled flag.
 */
package com.privodor.chatnative.data

data class RagRequest(
    val enabled: Boolean
)
