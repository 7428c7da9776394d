/*
 * A suspend function, so a handler can wait on other work before producing the page's ApiResult.
 */
package jsbridge

import com.cyvofen.android_dependencies.webview.bridge.ApiResult

/**
 * One handler of the page's callHandler; args is the JSON array of the page's arguments.
 */
interface JsHandler {
    suspend fun handle(args: String?): ApiResult
}
