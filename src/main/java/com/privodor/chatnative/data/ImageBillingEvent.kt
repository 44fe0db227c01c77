package com.privodor.chatnative.data

/**
 * Every field is nullable, so a payload missing any key still parses.
 */
data class ImageBillingEvent(
    val generationId: String?,
    val credits: Long?,
    val resolution: String?,
)
