// Stand-in for FlutterBoost: one route request.
package com.idlefish.flutterboost

/**
 * An unset page name reads as an empty string in this stub, where FlutterBoost's pageName()
 * returns null.
 */
class FlutterBoostRouteOptions private constructor(
    private val pageName: String?,
    private val arguments: Map<String, Any>,
    private val requestCode: Int,
    private val uniqueId: String?,
) {
    fun pageName(): String = pageName ?: ""
    fun arguments() = arguments
    fun requestCode() = requestCode
    fun uniqueId() = uniqueId

    class Builder {
        private var pageName: String? = null
        private var arguments: Map<String, Any> = emptyMap()
        private var requestCode = 0
        private var uniqueId: String? = null

        fun pageName(pageName: String?) = apply { this.pageName = pageName }
        fun arguments(arguments: Map<String, Any>) = apply { this.arguments = arguments }
        fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }
        fun uniqueId(uniqueId: String?) = apply { this.uniqueId = uniqueId }
        fun build() = FlutterBoostRouteOptions(pageName, arguments, requestCode, uniqueId)
    }
}
