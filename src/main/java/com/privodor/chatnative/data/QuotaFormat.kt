/*
 * Builds display strings and a bar ratio from quota items for either the 5-hour or 7-day window.
 * Credit items use credit wording, other items an optional unit suffix, and text quotas show
 * rounded percentages; the image summary reuses the general row and trims its label.
 */
package com.privodor.chatnative.data

fun formatQuotaRow(
    item: QuotaItem,
    is5h: Boolean,
    legacyUnit: String?,
): QuotaRowText {
    val used = if (is5h) item.used5h else item.used7d
    val limit = if (is5h) item.limit5h else item.limit7d
    val remainingRaw = if (is5h) item.remaining5h else item.remaining7d
    // A limit of zero or below means unlimited; a server-sent remaining wins, else limit minus
    // used, floored at zero.
    val unlimited = limit <= 0L
    val remaining = remainingRaw ?: (limit - used).coerceAtLeast(0L)
    // Can exceed 1 when usage passes the limit, so both returns clamp it.
    val usedRatio = if (unlimited) 0f else used.toFloat() / limit.toFloat()

    if (item.isCredits) {
        val usedText = "已用 $used 积分"
        val remainingText =
            if (unlimited) "不限" else "剩余 $remaining / $limit 积分"
        return QuotaRowText(
            usedText = usedText,
            remainingText = remainingText,
            unlimited = unlimited,
            usedRatio = usedRatio.coerceIn(0f, 1f),
        )
    }

    val unit = legacyUnit?.let { " $it" } ?: ""
    val usedText = if (unlimited) {
        "已用: $used$unit"
    } else {
        "已用: $used / 限额: $limit$unit"
    }
    val remainingText = if (unlimited) {
        "剩余额度: 不限"
    } else {
        "剩余额度: $remaining$unit"
    }
    return QuotaRowText(
        usedText = usedText,
        remainingText = remainingText,
        unlimited = unlimited,
        usedRatio = usedRatio.coerceIn(0f, 1f),
    )
}

fun formatTextQuotaRow(item: QuotaItem, is5h: Boolean): QuotaRowText {
    val used = if (is5h) item.used5h else item.used7d
    val limit = if (is5h) item.limit5h else item.limit7d
    if (limit <= 0L) {
        return QuotaRowText(
            usedText = "不限额度",
            remainingText = "不限",
            unlimited = true,
            usedRatio = 0f,
        )
    }
    // Rounds up: used 1 of limit 300 gives (100 + 299) / 300 = 1%, so any use shows.
    val usedPct = ((used.coerceAtLeast(0) * 100L + limit - 1L) / limit)
        .coerceIn(0L, 100L)
        .toInt()
    val remainingPct = 100 - usedPct
    return QuotaRowText(
        usedText = "已用 $usedPct%",
        remainingText = "剩余 $remainingPct%",
        unlimited = false,
        usedRatio = usedPct / 100f,
    )
}

fun formatImageQuotaSummary(item: QuotaItem?): String? {
    if (item == null) return null
    val row = formatQuotaRow(item, is5h = true, legacyUnit = "次")
    // Only the non-credit label is stripped; credit text such as "剩余 5 / 10 积分" passes through
    // whole.
    return "额度 · 5小时：${row.remainingText.removePrefix("剩余额度: ")}"
}

fun formatReserved(item: QuotaItem): String? =
    if (item.isCredits && (item.reserved ?: 0L) > 0) {
        "生成中冻结 ${item.reserved} 积分"
    } else {
        null
    }
