/*
 * Keeps each conversation's message list as JSON and its draft as a plain string in one private
 * SharedPreferences file, keyed per conversation id. Writes and clears swallow any Throwable, and
 * reading messages gives null when the key is missing or the JSON will not parse, so callers
 * should treat null as nothing cached.
 */
package com.privodor.chatnative.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 本地对话缓存（SharedPreferences + JSON）
 *
 * 注意：
 * - SharedPreferences.apply() 是异步写入磁盘，避免主线程阻塞；
 * - conversationId 为 null 或不大于 0 时，使用 "msg_new" / "draft_new" 作为 key。
 */
class ConversationCache(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * For example id 42 maps to msg_42, while 0, -1 and null all share one key.
     */
    private fun msgKey(conversationId: Long?): String =
        if (conversationId != null && conversationId > 0L) "msg_$conversationId" else KEY_NEW

    private fun draftKey(conversationId: Long?): String =
        if (conversationId != null && conversationId > 0L) "draft_$conversationId" else KEY_NEW_DRAFT

    // ━━━━━━ 消息 ━━━━━━

    fun saveMessages(conversationId: Long?, messages: List<Message>) {
        // 缓存属于 best-effort：任何磁盘 / JSON 异常都不应该影响主流程
        try {
            prefs.edit().putString(msgKey(conversationId), gson.toJson(messages)).apply()
        } catch (_: Throwable) {
            // ignore
        }
    }

    fun getMessages(conversationId: Long?): List<Message>? {
        val json = prefs.getString(msgKey(conversationId), null) ?: return null
        return try {
            // The anonymous TypeToken keeps the List<Message> element type, which erasure would
            // otherwise drop.
            gson.fromJson<List<Message>>(json, object : TypeToken<List<Message>>() {}.type)
        } catch (_: Throwable) {
            null
        }
    }

    // ━━━━━━ 草稿 ━━━━━━

    fun saveDraft(conversationId: Long?, draft: String) {
        try {
            prefs.edit().putString(draftKey(conversationId), draft).apply()
        } catch (_: Throwable) {
            // ignore
        }
    }

    fun getDraft(conversationId: Long?): String? {
        val d = prefs.getString(draftKey(conversationId), null)
        // Whitespace-only drafts read back as null, so saving "" acts like having no draft.
        return if (d.isNullOrBlank()) null else d
    }

    // ━━━━━━ 清空 ━━━━━━

    fun clear(conversationId: Long?) {
        try {
            prefs.edit().remove(msgKey(conversationId)).remove(draftKey(conversationId)).apply()
        } catch (_: Throwable) {
            // ignore
        }
    }

    companion object {
        private const val PREFS_NAME = "ayw_conversation_cache"
        private const val KEY_NEW = "msg_new"
        private const val KEY_NEW_DRAFT = "draft_new"
    }
}
