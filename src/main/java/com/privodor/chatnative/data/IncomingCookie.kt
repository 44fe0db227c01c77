/*
 * Holds a cookie's name and value, with an expired flag that defaults to false.
 */
package com.privodor.chatnative.data

data class IncomingCookie(
    val name: String,
    val value: String,
    val expired: Boolean = false,
)
