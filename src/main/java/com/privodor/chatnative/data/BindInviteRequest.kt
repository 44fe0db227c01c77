package com.privodor.chatnative.data

/** 邀请码绑定接口的请求体。 */
data class BindInviteRequest(
    val code: String
)
