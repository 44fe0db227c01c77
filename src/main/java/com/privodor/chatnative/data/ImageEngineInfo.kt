/*
 * Holds the optional tier, label and description for one engine.
 */
package com.privodor.chatnative.data

data class ImageEngineInfo(
    val tier: String? = null,
    val label: String? = null,
    val description: String? = null,
)
