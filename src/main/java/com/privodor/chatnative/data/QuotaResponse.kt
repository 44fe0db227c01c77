/*
 * Top-level quota reply: a success flag, optional message and optional quota details.
 */
package com.privodor.chatnative.data

data class QuotaResponse(
    val success: Boolean,
    val message: String? = null,
    val quota: QuotaDetail? = null,
)
