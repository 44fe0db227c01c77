/*
 * Treats a stream payload as retryable only when it is flagged retryable and not cancelled.
 */
package com.privodor.chatnative.data

import org.json.JSONObject

internal fun parseStreamRetryable(payload: JSONObject): Boolean =
    payload.optBoolean("retryable", false) && !payload.optBoolean("cancelled", false)
