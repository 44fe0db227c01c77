/*
 * Pairs image and text quota items with an optional tier; isBasic matches only "basic".
 */
package com.privodor.chatnative.data

data class QuotaDetail(
    val image: QuotaItem,
    val text: QuotaItem,
    val tier: String? = null,
) {
    val isBasic: Boolean get() = tier == "basic"
}
