package com.quaratra.hbdigital.utils

import android.content.Context
import com.quaratra.hbdigital.app.MyApplication

/**
 * SharedPreferences 存取，值按默认值的类型读写
 */
object SpUtil {
    private val sp get() = MyApplication.context.getSharedPreferences("config", Context.MODE_PRIVATE)

    @JvmStatic
    fun put(key: String, value: Any) {
        val editor = sp.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T = when (default) {
        is Int -> sp.getInt(key, default)
        is Boolean -> sp.getBoolean(key, default)
        is Long -> sp.getLong(key, default)
        is Float -> sp.getFloat(key, default)
        else -> sp.getString(key, default as String?)
    } as T
}
