/*
 * A plain pass or fail login result with an optional error message.
 */
package com.privodor.chatnative.data

data class LoginResult(val success: Boolean, val error: String? = null)
