/*
 * Builds image-engine picker options from a pricing response, and falls back to two fixed gemini
 * and gpt options with no price when the response is missing, unsuccessful or has no engines. It
 * also reads charges from an image_billing event and from the billing object of stream_end into
 * nullable fields. shouldAckImage then uses the settled billing and the reply text to decide
 * whether a charge is confirmed.
 */
package com.privodor.chatnative.data

import org.json.JSONObject

/** 无真实价目时的兜底文案。 */
const val PRICE_UNKNOWN_TEXT = "预计消耗以服务器为准"

/** 引擎品类在 label 缺失时的兜底显示（gemini=快速 / gpt=精细）。 */
private fun fallbackEngineLabel(id: String): String? = when (id) {
    "gemini" -> "快速"
    "gpt" -> "精细"
    else -> null
}

/**
 * A non-null tier takes precedence over the id. So id "custom" with tier "fast" gives ⚡, while id
 * "gpt" with an unknown tier gives 🖼.
 */
private fun engineIcon(id: String, tier: String?): String = when (tier ?: id) {
    "gemini", "fast" -> "⚡"
    "gpt", "quality" -> "✨"
    else -> "🖼"
}

/**
 * 由图片定价响应构建引擎列表供选择器渲染。
 *  - 展示用：label / description 直接取后端返回值，空白时回退到内置标签或引擎 id。
 *  - 无真实定价时用中性文案 [PRICE_UNKNOWN_TEXT]。
 *  - 响应缺失、失败或无引擎时，返回 gemini / gpt 两个默认选项。
 */
fun buildImageEngineOptions(pricing: ImagePricingResponse?): List<ImageEngineOption> {
    // An unsuccessful response is treated the same as a null one.
    val engines = pricing?.takeIf { it.success }?.engines
    if (engines.isNullOrEmpty()) {
        // These defaults leave priceShort null.
        return listOf("gemini", "gpt").map { tier ->
            ImageEngineOption(
                id = tier,
                icon = engineIcon(tier, null),
                label = fallbackEngineLabel(tier) ?: tier,
                description = null,
                priceText = PRICE_UNKNOWN_TEXT,
            )
        }
    }
    // A missing or blank unit falls back to 积分.
    val unit = pricing?.unit?.takeIf { it.isNotBlank() } ?: "积分"
    return engines.map { (tier, meta) ->
        val price = pricing?.priceFor(tier)
        // For example, if priceFor returns 20 with the unit 积分, priceText is "预计消耗 20 积分" and
        // priceShort is "20 积分". A null price gives the neutral text and a null priceShort.
        ImageEngineOption(
            id = tier,
            icon = engineIcon(tier, meta.tier),
            label = meta.label?.takeIf { it.isNotBlank() } ?: fallbackEngineLabel(tier) ?: tier,
            description = meta.description?.takeIf { it.isNotBlank() },
            priceText = if (price != null) "预计消耗 $price $unit" else PRICE_UNKNOWN_TEXT,
            priceShort = price?.let { "$it $unit" },
        )
    }
}

// ── 计费捕获：解析 image_billing 事件与 stream_end.billing ──

private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * A value that is present but not a number comes back from optLong as 0, not null.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

/** 解析 image_billing 事件 payload；obj 为 null 时返回 null。 */
fun parseImageBilling(obj: JSONObject?): ImageBillingEvent? {
    obj ?: return null
    return ImageBillingEvent(
        generationId = obj.optStringOrNull("generation_id"),
        creditsCharged = obj.optLongOrNull("credits"),
        resolution = obj.optStringOrNull("resolution"),
    )
}

/** 解析 stream_end.billing；缺失返回 null。 */
fun parseSettledBilling(streamEnd: JSONObject?): SettledBilling? {
    // A missing billing object, or one that is not an object, yields null.
    val b = streamEnd?.optJSONObject("billing") ?: return null
    return SettledBilling(
        generationId = b.optStringOrNull("generation_id"),
        creditsCharged = b.optLongOrNull("credits_charged"),
        creditsReserved = b.optLongOrNull("credits_reserved"),
        images = if (b.has("images") && !b.isNull("images")) b.optInt("images", 0) else 0,
    )
}

/** 仅当拿到计费凭证（generationId 非空）、images>0 且回复文本里渲染出图片（含 ![）时才确认扣费。 */
fun shouldAckImage(billing: SettledBilling?, messageContent: String): Boolean {
    billing ?: return false
    // For example, generationId "g1", images 1 and the content "![a](u)" give true. The same
    // billing with plain text gives false.
    return !billing.generationId.isNullOrBlank() && billing.images > 0 && "![" in messageContent
}
