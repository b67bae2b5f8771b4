/*
 * Reads and writes string values in the private "config" preferences of the application context.
 */
package com.quaratra.hbdigital.utils

import android.content.Context
import com.quaratra.hbdigital.app.MyApplication

/**
 * SharedPreferences 存取（字符串）
 */
object SpUtil {
    /**
     * A getter rather than a stored value, so the preferences are looked up again on each access.
     */
    private val sp get() = MyApplication.context.getSharedPreferences("config", Context.MODE_PRIVATE)

    @JvmStatic
    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    @JvmStatic
    operator fun get(key: String, default: String): String = sp.getString(key, default) ?: default
}
