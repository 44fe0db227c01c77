/*
 * Gson-mapped model list reply; default_model may be absent, hence nullable.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class ModelListResponse(
    val success: Boolean,
    val models: List<String>,
    @SerializedName("default_model") val defaultModel: String?,
)
