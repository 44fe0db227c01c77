/*
 * Gson maps the pricing JSON onto these fields, with snake_case names given by SerializedName.
 * priceFor looks up the price for an engine's auto option.
 */
package com.privodor.chatnative.data

import com.google.gson.annotations.SerializedName

data class ImagePricingResponse(
    val success: Boolean = false,
    val message: String? = null,
    val unit: String? = null,
    val version: String? = null,
    @SerializedName("auto_resolution") val autoResolution: String? = null,
    @SerializedName("max_image_count") val maxImageCount: Int? = null,
    @SerializedName("resolution_selectable") val resolutionSelectable: Boolean = false,
    val resolutions: List<String> = emptyList(),
    val engines: Map<String, ImageEngineInfo> = emptyMap(),
    /** engine -> { resolution -> credits }；auto 解析键取 [autoResolution]。 */
    val prices: Map<String, Map<String, Long>> = emptyMap(),
) {
    /** 解析某引擎 auto 档的精确价（先取 "auto" 键，再取 [autoResolution]）；无价目返回 null。 */
    fun priceFor(engine: String): Long? {
        // An engine with no price map yields null.
        val map = prices[engine] ?: return null
        // An explicit auto entry wins over the autoResolution lookup.
        map["auto"]?.let { return it }
        // For example, autoResolution "1k" with the map {"1k": 10} gives 10. A null autoResolution
        // gives null.
        return autoResolution?.let { map[it] }
    }
}
