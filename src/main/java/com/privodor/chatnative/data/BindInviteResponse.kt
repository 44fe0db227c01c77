package com.privodor.chatnative.data

/** 邀请码绑定接口的响应。 */
data class BindInviteResponse(
    val success: Boolean,
    val message: String? = null,
    val code: String? = null,
    val tier: String? = null
)
