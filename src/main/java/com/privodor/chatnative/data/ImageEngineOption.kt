/*
 * Holds one ready-to-render picker entry with its display strings and price text.
 */
package com.privodor.chatnative.data

data class ImageEngineOption(
    val id: String,
    val icon: String,
    val label: String,
    val description: String?,
    /** 预算展示整句：精确定价时带数值，否则为兜底文案。 */
    val priceText: String,
    /** 仅精确定价时非空（短格式）。 */
    val priceShort: String? = null,
)
