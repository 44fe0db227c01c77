package com.privodor.chatnative.data

/** 结算入账快照 */
data class SettledBilling(
    val generationId: String?,
    val creditsCharged: Long?,
    val creditsReserved: Long?,
    val images: Int,
)
