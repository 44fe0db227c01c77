/*
 * Holds billing details for one image generation.
 */
package com.privodor.chatnative.data

/**
 * Every field is nullable, so partial billing data still fits.
 */
data class ImageBillingEvent(
    val generationId: String?,
    val creditsCharged: Long?,
    val resolution: String?,
)
