/*
 * One selectable mode read via Gson; the JSON keys interface and order map to interfaceName and
 * sortOrder.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class ModeInfo(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    @SerializedName("interface") val interfaceName: String? = null,
    val model: String? = null,
    val enabled: Boolean = true,
    @SerializedName("order") val sortOrder: Int = 0,
)
