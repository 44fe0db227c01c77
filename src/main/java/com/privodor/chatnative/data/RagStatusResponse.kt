/*
 * Pairs a success flag with an enabled flag; neither one has a default.
 */
package com.privodor.chatnative.data

data class RagStatusResponse(
    val success: Boolean,
    val enabled: Boolean
)
