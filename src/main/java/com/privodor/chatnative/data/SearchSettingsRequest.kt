/*
 * Same fields as SearchSettings, but engine and resultsCount must be given; only autoEnabled
 * defaults to true.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * Field order differs from SearchSettings, so positional arguments do not carry over between them.
 */
data class SearchSettingsRequest(
    val enabled: Boolean,
    val engine: String,
    @SerializedName("results_count") val resultsCount: Int,
    @SerializedName("auto_enabled") val autoEnabled: Boolean = true
)
