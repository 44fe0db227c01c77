package com.privodor.chatnative.data

/** 兑换码接口的请求体。 */
data class RedeemIncentiveRequest(
    val code: String
)
