package com.privodor.chatnative.ui

import com.privodor.chatnative.data.ConversationSummary
import java.time.Instant

/**
 * One drawer row. The text fields keep the server's values as given; the times are epoch
 * milliseconds, 0 when the server's text is missing or not an ISO instant.
 */
data class ConversationEntity(
    val id: String,
    val projectId: String,
    val createdAtText: String,
    val updatedAtText: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
)

internal fun ConversationSummary.toEntity(): ConversationEntity = ConversationEntity(
    id = id.toString(),
    projectId = projectId?.toString().orEmpty(),
    createdAtText = createdAt.orEmpty(),
    updatedAtText = updatedAt.orEmpty(),
    // Gson may leave name null despite its type.
    title = name ?: "",
    createdAt = parseMillis(createdAt),
    updatedAt = parseMillis(updatedAt ?: createdAt),
)

private fun parseMillis(text: String?): Long =
    text?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
