package com.privodor.chatnative.data

/** SessionManager 的键值存储抽象；Android 上由 [SharedPreferencesStore] 实现。 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun remove(vararg keys: String)
}
