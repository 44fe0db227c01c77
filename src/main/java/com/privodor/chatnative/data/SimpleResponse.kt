package com.privodor.chatnative.data

/** 统一响应：`{ success, message }` */
data class SimpleResponse(
    val success: Boolean,
    val message: String? = null,
)
