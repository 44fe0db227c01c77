/*
 * Persists the session cookie, username and chat/search/theme settings in a KeyValueStore, and
 * exposes login state as a StateFlow. A user counts as logged in only with a non-blank username
 * plus a cookie holding a non-empty session key. Setting either credential republishes the state,
 * and clear removes both and can flag the logout as expired. That flag survives later credential
 * writes until a complete session is stored again. Settings read and write straight through the
 * store without publishing.
 */
package com.privodor.chatnative.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ============================================================
//  SessionManager — 会话 cookie 与用户信息的本地持久化
// ============================================================

/**
 * 会话持久化 + 全站登录态。
 *
 * 内部抽象：[KeyValueStore]。Android 上用 [SharedPreferencesStore] 包 prefs。
 */
class SessionManager(private val store: KeyValueStore) {

    /**
     * In production the store is a private SharedPreferences file named PREFS_NAME.
     */
    constructor(context: Context) : this(
        SharedPreferencesStore(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
        ),
    )

    var sessionCookie: String?
        get() = store.getString(KEY_COOKIE)
        set(value) { store.putString(KEY_COOKIE, value); publish() }

    var username: String?
        get() = store.getString(KEY_USERNAME)
        set(value) { store.putString(KEY_USERNAME, value); publish() }

    val isLoggedIn: Boolean
        get() = isSessionComplete(sessionCookie, username)

    /** 任一会话侧信息缺失视为未登录 */
    data class AuthState(
        val loggedIn: Boolean,
        val username: String?,
        /** 上一次鉴权因会话过期被清掉（提示登录用） */
        val expired: Boolean = false,
    )

    /**
     * The initial value is read from the store at construction, with expired false.
     */
    private val _authState = MutableStateFlow(currentAuth(expired = false))
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /** 清除会话 cookie 与用户名；expired 表示因会话过期而清除 */
    fun clear(expired: Boolean = false) {
        // Both keys are removed in one call. currentAuth then reports expired only while no
        // complete session remains.
        store.remove(KEY_COOKIE, KEY_USERNAME)
        _authState.value = currentAuth(expired)
    }

    var ragEnabled: Boolean
        get() = store.getBoolean(KEY_RAG, false)
        set(value) = store.putBoolean(KEY_RAG, value)

    /** 请求体 `searchEnabled`（是否启用联网搜索的开关），默认 false */
    var searchEnabled: Boolean
        get() = store.getBoolean(KEY_SEARCH_ENABLED, false)
        set(value) = store.putBoolean(KEY_SEARCH_ENABLED, value)

    /** 请求体 `searchEngine`（搜索引擎名，默认 google） */
    var searchEngine: String
        get() = store.getString(KEY_SEARCH_ENGINE) ?: "google"
        set(value) = store.putString(KEY_SEARCH_ENGINE, value)

    /** 请求体 `searchResultsCount`（联网搜索条数，默认 5） */
    var searchResultsCount: Int
        get() = store.getInt(KEY_SEARCH_COUNT, 5)
        set(value) = store.putInt(KEY_SEARCH_COUNT, value)

    /** 主题模式，取值 0~2，越界按 0 处理 */
    var themeMode: Int
        get() = normalizeThemeMode(store.getInt(KEY_THEME, 0))
        set(value) = store.putInt(KEY_THEME, normalizeThemeMode(value))

    /** 发布最新登录态；仍未登录时保留此前的过期标记 */
    private fun publish() {
        val next = currentAuth(expired = false)
        // For example, after clear(true), writing a username without a cookie keeps loggedIn false
        // and expired true, while storing a complete session resets expired to false.
        _authState.value = if (!next.loggedIn && _authState.value.expired) next.copy(expired = true) else next
    }

    private fun currentAuth(expired: Boolean): AuthState {
        val cookie = store.getString(KEY_COOKIE)
        val name = store.getString(KEY_USERNAME)
        val authed = isSessionComplete(cookie, name)
        return AuthState(
            loggedIn = authed,
            username = if (authed) name else null,
            expired = expired && !authed,
        )
    }

    companion object {
        const val PREFS_NAME = "ayw_session"
        const val KEY_COOKIE = "session_cookie"
        const val KEY_USERNAME = "username"
        private const val KEY_RAG = "rag_enabled"
        private const val KEY_SEARCH_ENABLED = "search_enabled"
        private const val KEY_SEARCH_ENGINE = "search_engine"
        private const val KEY_SEARCH_COUNT = "search_results_count"
        const val KEY_THEME = "theme_mode"

        /**
         * For example, 3 or -1 becomes 0; themeMode applies this on both read and write.
         */
        fun normalizeThemeMode(mode: Int): Int =
            if (mode in 0..2) mode else 0

        /** 用户名 + 含已知会话键的 cookie 才视为已登录 */
        fun isSessionComplete(cookie: String?, username: String?): Boolean =
            !username.isNullOrBlank() && hasSessionCookie(cookie)
    }
}
