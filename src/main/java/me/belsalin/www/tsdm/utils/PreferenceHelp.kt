package me.belsalin.www.tsdm.utils

import android.content.Context
import kotlin.reflect.KProperty

/**
 * Property delegate for the value under key in the SharedPreferences file fileName. The type of
 * default (String, Boolean, Int or Long) picks how it is read and written; assigning stores it.
 */
class PreferenceHelp<T>(context: Context, fileName: String, private val key: String, private val default: T) {
    private val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val value: Any? = when (default) {
            is String -> prefs.getString(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            else -> throw IllegalArgumentException("unsupported preference type")
        }
        return value as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw IllegalArgumentException("unsupported preference type")
        }
        editor.apply()
    }
}
