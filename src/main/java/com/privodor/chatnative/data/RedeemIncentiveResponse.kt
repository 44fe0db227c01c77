/*
 * A success flag with an optional message and code, both defaulting to null.
 */
package com.privodor.chatnative.data

data class RedeemIncentiveResponse(
    val success: Boolean,
    val message: String? = null,
    val code: String? = null
)
