// Stand-in for FlutterBoost (com.idlefish.flutterboost), which no registry serves: the app's router.
package com.idlefish.flutterboost

interface FlutterBoostDelegate {
    fun pushNativeRoute(options: FlutterBoostRouteOptions)
    fun pushFlutterRoute(options: FlutterBoostRouteOptions)
}
