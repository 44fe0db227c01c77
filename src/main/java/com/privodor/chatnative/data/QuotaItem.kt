/*
 * Counts used, limit and remaining per 5-hour and 7-day window, with snake_case JSON keys mapped
 * through Gson; a unit of "credits" switches formatting to credit wording.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class QuotaItem(
    val unit: String? = null,
    @SerializedName("used_5h") val used5h: Long = 0,
    @SerializedName("limit_5h") val limit5h: Long = 0,
    @SerializedName("remaining_5h") val remaining5h: Long? = null,
    @SerializedName("used_7d") val used7d: Long = 0,
    @SerializedName("limit_7d") val limit7d: Long = 0,
    @SerializedName("remaining_7d") val remaining7d: Long? = null,
    val reserved: Long? = null,
) {
    val isCredits: Boolean get() = unit == "credits"
}
