/*
 * Syncs the persisted session cookie string with OkHttp cookie traffic. saveFromResponse turns
 * received cookies into name/value/expired entries, and mergeCookies folds them into the stored
 * `k1=v1; k2=v2` string. SessionManager is written only when that string changes, and
 * loadForRequest splits the stored string back into cookies.
 */
package com.privodor.chatnative.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** 被视为会话凭证的 cookie 名 */
val SESSION_COOKIE_NAMES: Set<String> = setOf("ayw_session", "session")

/** 把 `k1=v1; k2=v2` 形式的 cookie 串解析为有序表，忽略无键的片段 */
fun parseCookieHeader(raw: String?): LinkedHashMap<String, String> {
    val map = LinkedHashMap<String, String>()
    raw?.split(";")?.forEach { part ->
        val trimmed = part.trim()
        val eq = trimmed.indexOf('=')
        // eq > 0 drops parts with no '=' or an empty key, such as "flag" or "=x"; a repeated key
        // keeps its first position but takes the last value.
        if (eq > 0) {
            map[trimmed.substring(0, eq).trim()] = trimmed.substring(eq + 1).trim()
        }
    }
    return map
}

/** cookie 串中是否含有非空的会话键 */
fun hasSessionCookie(raw: String?): Boolean =
    parseCookieHeader(raw).any { (key, value) -> key in SESSION_COOKIE_NAMES && value.isNotEmpty() }

/**
 * 把响应下发的 cookie 合并进已持久化的 cookie 串。
 * 既无旧会话也无新会话时不写入；结果与原值相同时返回 null。
 */
fun mergeCookies(persisted: String?, incoming: List<IncomingCookie>): String? {
    if (incoming.isEmpty()) return null
    val map = parseCookieHeader(persisted)
    val hadSession = hasSessionCookie(persisted)
    val incomingSession = incoming.any { cookie ->
        cookie.name in SESSION_COOKIE_NAMES && !cookie.expired && cookie.value.isNotEmpty()
    }
    // If there is no session before or after the merge, nothing is persisted, so cookies received
    // while logged out are ignored.
    if (!hadSession && !incomingSession) return null
    for (cookie in incoming) {
        if (!cookie.expired && cookie.value.isNotEmpty()) {
            map[cookie.name] = cookie.value
        } else {
            // Expired or empty cookies delete their key, so an expired session cookie leaves
            // hasSessionCookie false.
            map.remove(cookie.name)
        }
    }
    val merged = map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    // Null for an unchanged string lets the caller skip the write and the auth-state publish.
    return if (merged != (persisted ?: "")) merged else null
}

/**
 * 按 OkHttp 服务端下发的 Set-Cookie 同步 Android 持久化的 session cookie。
 */
class SessionCookieJar(
    private val sessionManager: SessionManager
) : CookieJar {

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val incoming = cookies.map { cookie ->
            IncomingCookie(
                name = cookie.name,
                value = cookie.value,
                expired = cookie.expiresAt < now
            )
        }
        // Holding the lock makes read-merge-write atomic for concurrent responses on this jar.
        synchronized(this) {
            val merged = mergeCookies(sessionManager.sessionCookie, incoming) ?: return
            sessionManager.sessionCookie = merged
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val raw = sessionManager.sessionCookie ?: return emptyList()
        return raw.split(";")
            .mapNotNull { pair ->
                val trimmed = pair.trim()
                // Cookie.parse takes default domain and path from the request URL; parts it
                // rejects come back null and are dropped.
                if (trimmed.isEmpty()) null else Cookie.parse(url, trimmed)
            }
    }
}
