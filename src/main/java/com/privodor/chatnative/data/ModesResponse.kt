/*
 * Gson-mapped modes reply; its Kotlin defaults are an empty list and no default.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class ModesResponse(
    val success: Boolean,
    val modes: List<ModeInfo> = emptyList(),
    @SerializedName("default_mode") val defaultMode: String? = null,
)
