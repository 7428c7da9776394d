/*
 * Reads and writes one SharedPreferences entry, picking the typed getter from the runtime type of
 * the default and the typed putter from the value being written.
 */
package app.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefProperty<T>(
    val preferences: SharedPreferences,
    val key: String,
    val defaultValue: T,
) : ReadWriteProperty<Any?, T> {

    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>,
    ): T {
        // The runtime type of defaultValue, not T, selects the getter; a null default or any type
        // other than String, Int, Boolean, Float or Long throws, while a default of 0 reads
        // through getInt.
        return when (defaultValue) {
            is String -> preferences.getString(key, defaultValue)
            is Int -> preferences.getInt(key, defaultValue)
            is Boolean -> preferences.getBoolean(key, defaultValue)
            is Float -> preferences.getFloat(key, defaultValue)
            is Long -> preferences.getLong(key, defaultValue)
            else -> throw IllegalArgumentException("Unsupported type: $defaultValue")
        } as T
    }

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: T,
    ) {
        // Each write opens a fresh editor and saves asynchronously through apply; an unsupported
        // value throws before apply runs, so nothing is stored.
        preferences.edit().apply {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Long -> putLong(key, value)
                else -> throw IllegalArgumentException("Unsupported type: $value")
            }
        }.apply()
    }
}
