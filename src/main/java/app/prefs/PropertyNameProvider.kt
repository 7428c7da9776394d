/*
 * Uses the delegated property's declared name as its preference key.
 */
package app.prefs

import kotlin.reflect.KProperty

object PropertyNameProvider : (KProperty<*>) -> String {
    override fun invoke(property: KProperty<*>): String {
        return property.name
    }
}
