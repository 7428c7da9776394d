package app.webview

import android.webkit.ValueCallback
import app.serialization.SerializationUtil
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass

/**
 * Subclass directly with a concrete class argument, e.g. object : TypedValueCallback<Foo>().
 * Otherwise the casts in resolveKotlinClass throw.
 */
abstract class TypedValueCallback<T : Any> : ValueCallback<String> {
    /**
     * The actual type T is erased at runtime, using Java reflect to get its class
     */
    private val kotlinClass by lazy {
        // Resolved on first access only, then cached for this instance.
        resolveKotlinClass(this) as KClass<T>
    }
    
    val typeClass: KClass<T> get() = kotlinClass
    
    abstract fun onValueParsed(value: T?)
    
    override fun onReceiveValue(s: String?) {
        val value = SerializationUtil.fromJsonClass(s, typeClass)
        onValueParsed(value)
    }
    
    companion object {
        /**
         * Reads the type argument of the direct generic superclass of the given callback
         */
        private fun resolveKotlinClass(callback: TypedValueCallback<*>): KClass<*> {
            val superClass = callback.javaClass.genericSuperclass as ParameterizedType
            // A parameterized argument such as List<Foo> isn't a Class, so this cast throws.
            val clz = superClass.actualTypeArguments[0] as Class<*>
            return clz.kotlin
        }
    }
}
