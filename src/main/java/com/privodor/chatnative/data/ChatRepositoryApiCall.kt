package com.privodor.chatnative.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Exceptions are logged, then returned as failure; cancellation and Errors still propagate uncaught.
 */
suspend fun <T> apiCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.e("ChatRepository", "api call failed", e)
    Result.failure(e)
}
