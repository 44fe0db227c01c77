/*
 * The possible results of one login attempt; Failed asks for a restart by default.
 */
package com.privodor.chatnative.data

sealed interface LoginOutcome {
    data object Success : LoginOutcome
    data class NeedsCode(val error: String?) : LoginOutcome
    data class Failed(val message: String, val restart: Boolean = true) : LoginOutcome
}
