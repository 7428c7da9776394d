/*
 * Delegates to a PrefProperty whose key is computed by keyProvider from the property seen on the
 * first get or set, not at construction.
 */
package app.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyPrefDelegate<T>(
    preferences: SharedPreferences,
    keyProvider: (KProperty<*>) -> String,
    defaultValue: T,
) : ReadWriteProperty<Any?, T> {
    /**
     * Stays null until the first getValue or setValue call records the property.
     */
    private var property: KProperty<*>? = null

    // The key is derived from the property seen on first access.
    private val delegate =
        lazy {
            preferences.preference(
                checkNotNull(property) { "property not initialized" }.let(keyProvider),
                defaultValue,
            )
        }

    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>,
    ): T {
        // This must be set before delegate.value is first read, or checkNotNull throws; later
        // accesses overwrite it, but the key stays fixed.
        this.property = property
        return delegate.value.getValue(thisRef, property)
    }

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: T,
    ) {
        this.property = property
        delegate.value.setValue(thisRef, property, value)
    }
}
