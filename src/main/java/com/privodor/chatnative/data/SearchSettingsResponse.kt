/*
 * A success flag plus an optional message and optional SearchSettings, both defaulting to null.
 */
package com.privodor.chatnative.data

data class SearchSettingsResponse(
    val success: Boolean,
    val message: String? = null,
    val settings: SearchSettings? = null
)
