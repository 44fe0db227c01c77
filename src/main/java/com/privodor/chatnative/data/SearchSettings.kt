/*
 * Search configuration using Gson keys auto_enabled and results_count; only enabled has no
 * default.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

/**
 * Defaults are auto on, engine google and five results.
 */
data class SearchSettings(
    val enabled: Boolean,
    @SerializedName("auto_enabled") val autoEnabled: Boolean = true,
    val engine: String = "google",
    @SerializedName("results_count") val resultsCount: Int = 5
)
