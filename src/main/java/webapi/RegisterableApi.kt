/*
 * Base of every bridge module: subclasses give a module name and a map from function name to
 * handler. Lifecycle hooks chain by default, onStop to onPause and onDestroy to dispose, so an
 * override that skips super loses that step. Modules reach the page through window calls, the
 * hosting activity through sendEvent and Flutter through invokeApi.
 */
package webapi

import api.ApiEventHandler
import app.lifecycle.AppContextHolder
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.webview.types.ApiEvent
import unnamed.ContextHelper

/**
 * A bridge module of the page: its functions are registered by ApiContainer as
 * "<moduleName>_<func>", and it reaches back into the page under window.<moduleName>.
 */
abstract class RegisterableApi(private val hostWebView: AppWebView) {

    abstract fun getModuleName(): String

    abstract fun getApis(): Map<String, suspend (String?) -> ApiResult>

    /**
     * Whether this module has the function named by the page.
     */
    suspend fun canIUse(funcName: String?): ApiResult {
        // A null name answers false without consulting getApis.
        return ApiResult(funcName != null && getApis().containsKey(funcName))
    }

    open fun onStart() {
    }

    /**
     * The page left the screen.
     */
    open fun onStop() {
        onPause()
    }

    open fun onPause() {
    }

    /**
     * The page is gone; the module lets go of what it holds.
     */
    open fun onDestroy() {
        dispose()
    }

    open fun dispose() {
    }

    /**
     * Hands the event to the activity that hosts the page.
     */
    @Suppress("UNCHECKED_CAST")
    fun sendEvent(event: ApiEvent<Any?>) {
        (ContextHelper.contextOf(hostWebView) as? ApiEventHandler)?.handleEvent(event as ApiEvent<Any>)
    }

    /**
     * Calls window.<moduleName>.<function>(<args>) in the page, on the main thread.
     */
    fun callJsFunction(function: String, args: String?) {
        // args goes in as raw JavaScript: module "audio", function "onEnd" and args {"id":1} give
        // window.audio.onEnd({"id":1}), and null args give window.audio.onEnd().
        val script = "window.${getModuleName()}.$function(${args ?: ""})"
        // Posting lets any thread call this while evaluateJavascript runs on the main thread.
        AppContextHolder.mainHandler.post { hostWebView.evaluateJavascript(script, null) }
    }

    fun dispatchEvent(event: String, data: String?) = callJsFunction(event, data)

    fun emitEvent(event: String, data: String?) = callJsFunction(event, data)

    /**
     * Calls the Flutter side's "<module>_<method>", after [beforeInvoke].
     */
    suspend fun invokeApi(module: String, method: String, arg: Any?, beforeInvoke: () -> Unit = {}): ApiResult {
        beforeInvoke()
        // The channel method is the module and method joined by an underscore, so "user" and "get"
        // give "user_get".
        return Ext.invokeFlutterApi("${module}_$method", arg)
    }

    suspend fun invokeChannel(module: String, method: String, arg: Any?): ApiResult = invokeApi(module, method, arg)
}
