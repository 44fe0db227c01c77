package com.privodor.chatnative.data

import android.util.Log

/**
 * Exceptions are logged, then returned as failure; Errors still propagate uncaught.
 */
suspend fun <T> apiCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: Exception) {
    Log.e("ChatRepository", "api call failed", e)
    Result.failure(e)
}
