package com.privodor.chatnative.data

/**
 * Tracks image generation ids whose credits were settled and acks them
 * through [ack].
 *
 * Acks are sent via [flush] and retried a few times on failure.
 */
class ImageAckTracker(private val ack: suspend (String) -> Boolean) {

    /** generation id -> attempts so far (insertion-ordered) */
    private val pending = LinkedHashMap<String, Int>()

    /**
     * Returns a copy, so flush can remove entries while iterating the default list without
     * concurrent modification.
     */
    val pendingIds: List<String> get() = pending.keys.toList()

    /**
     * Register a freshly-arrived stream frame. No-op unless the billing and
     * message content qualify for an ack.
     */
    fun register(billing: SettledBilling?, messageContent: String) {
        if (!shouldAckImage(billing, messageContent)) return
        val id = billing?.generationId ?: return
        // A repeated id from a later frame keeps its attempt count instead of resetting retries.
        pending.putIfAbsent(id, 0)
    }

    /**
     * Send acks for [ids]; failures are retried up to
     * [MAX_ATTEMPTS] times total before being dropped.
     */
    suspend fun flush(ids: List<String> = pendingIds) {
        for (id in ids) {
            // Skips ids already acked or dropped, or never registered.
            if (!pending.containsKey(id)) continue
            val ok = try {
                ack(id)
            } catch (e: Exception) {
                false
            }
            // With MAX_ATTEMPTS 3, three failed or throwing flushes remove the id.
            val attempts = (pending[id] ?: 0) + 1
            if (ok || attempts >= MAX_ATTEMPTS) {
                pending.remove(id)
            } else {
                pending[id] = attempts
            }
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}
