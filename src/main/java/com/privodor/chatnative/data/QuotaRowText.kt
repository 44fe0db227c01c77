/*
 * Holds display-ready used and remaining quota text, an unlimited flag and a usage ratio.
 */
package com.privodor.chatnative.data

data class QuotaRowText(
    val usedText: String,
    val remainingText: String,
    val unlimited: Boolean,
    val usedRatio: Float
)
