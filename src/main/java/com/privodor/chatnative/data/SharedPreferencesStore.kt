/*
 * Adapts SharedPreferences to KeyValueStore, opening one editor per call and committing it
 * asynchronously with apply(). Reads fall back to null or the caller's default, and putString with
 * null removes the key.
 */
package com.privodor.chatnative.data

import android.content.SharedPreferences

/** Android [SharedPreferences] 适配 */
class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun remove(vararg keys: String) {
        // All keys go through one editor, so they are removed together.
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }
}
