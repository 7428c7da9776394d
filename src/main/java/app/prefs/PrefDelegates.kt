/*
 * Factories on SharedPreferences: preference binds a fixed key, while lazyPreference defers the
 * key to a provider that defaults to the property's name.
 */
package app.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> SharedPreferences.preference(
    key: String,
    defaultValue: T,
): PrefProperty<T> {
    return PrefProperty(this, key, defaultValue)
}

inline fun <reified T> SharedPreferences.lazyPreference(
    defaultValue: T,
    noinline keyProvider: (KProperty<*>) -> String = PropertyNameProvider,
): ReadWriteProperty<Any?, T> {
    // For example, a property named theme with the default provider is stored under the key
    // "theme".
    return LazyPrefDelegate(this, keyProvider, defaultValue)
}
