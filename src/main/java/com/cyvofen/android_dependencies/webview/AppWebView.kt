/*
 * Builds a WebView with JavaScript and DOM storage on, injects a document-start script that
 * defines the page's callHandler, and exposes JsBridge under BRIDGE_NAME. Each page call carries
 * an id. JsBridge runs the named ApiContainer handler in a main-thread coroutine, then evaluates
 * _resolve with that id and the JSON-encoded ApiResult, which settles the page's promise. The host
 * lifecycle's start and stop reach the modules, and its destroy disposes the view once. create is
 * the only way to build one.
 */
package com.cyvofen.android_dependencies.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ActionMode
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.serialization.Logger
import app.serialization.SerializationUtil
import app.webview.PageCallbacks
import com.cyvofen.android_dependencies.webview.Ext.findLifecycleOwner
import com.cyvofen.android_dependencies.webview.apis.ApiContainer
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.webview.client.AppWebViewChromeClient
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import com.pichillilorenzo.flutter_inappwebview_android.types.UserContentController
import debug.DebugSwitch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import webview.client.CompatWebViewClient
import webview.client.PlatformWebViewClient

/**
 * The web view of every page. A page calls the bridge modules with
 * window.flutter_inappwebview.callHandler("<module>_<func>", ...args), which answers a promise
 * with the module's ApiResult.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AppWebView private constructor(
    context: Context,
    val options: WebViewOption?,
    callbacks: PageCallbacks,
) : WebView(context) {

    val userContentController = UserContentController()
    /**
     * Only one of the two client fields is set, chosen by RECEIVE_WEB_RESOURCE_ERROR support;
     * dispose calls whichever exists.
     */
    var appWebViewClientCompat: CompatWebViewClient? = null
        private set
    var appWebViewClient: PlatformWebViewClient? = null
        private set
    private val chromeClient = AppWebViewChromeClient(this)
    val apiContainer = ApiContainer(this)
    /**
     * Main-thread scope for bridge calls; cancelled in dispose.
     */
    private val scope = MainScope()
    /**
     * Set by setContextMenu; when true, startActionMode shows no selection menu.
     */
    private var hideDefaultSystemContextMenuItems = false
    /**
     * Makes dispose run once, whether it is called directly or from the ON_DESTROY event.
     */
    private var disposed = false

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> apiContainer.onStart()
            Lifecycle.Event.ON_STOP -> apiContainer.onStop()
            Lifecycle.Event.ON_DESTROY -> dispose()
            else -> Unit
        }
    }

    init {
        setWebContentsDebuggingEnabled(DebugSwitch.isEnabled())
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        // A non-empty option is appended after a space, so the default user agent stays at the
        // front.
        if (!options?.userAgent.isNullOrEmpty()) {
            settings.userAgentString = "${settings.userAgentString} ${options?.userAgent}"
        }

        userContentController.addUserOnlyScript(BRIDGE_SCRIPT, atDocumentStart = true)
        // Registered before any URL is loaded, so the object is present for the first page.
        addJavascriptInterface(JsBridge(), BRIDGE_NAME)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(this, userContentController.generateWrappedCodeForDocumentStart(), setOf("*"))
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.RECEIVE_WEB_RESOURCE_ERROR)) {
            webViewClient = CompatWebViewClient(callbacks).also { appWebViewClientCompat = it }
        } else {
            webViewClient = PlatformWebViewClient(callbacks).also { appWebViewClient = it }
        }
        webChromeClient = chromeClient

        apiContainer.registerApis()
        // If no lifecycle owner is found, no observer is added and only an explicit dispose call
        // ends the view.
        findLifecycleOwner()?.lifecycle?.addObserver(lifecycleObserver)
    }

    /**
     * Context menu settings, as {"settings": {"hideDefaultSystemContextMenuItems": true}}.
     */
    fun setContextMenu(contextMenu: Map<String, Any?>) {
        // Without a settings map the current flag is kept. With one, any value but true clears it,
        // so {"settings": {}} sets it to false.
        val settings = contextMenu["settings"] as? Map<*, *> ?: return
        hideDefaultSystemContextMenuItems = settings["hideDefaultSystemContextMenuItems"] == true
    }

    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        // Returning null suppresses the text-selection action mode and its menu.
        if (hideDefaultSystemContextMenuItems) return null
        return super.startActionMode(callback, type)
    }

    /**
     * Detaches the clients and ends the modules; a disposed web view answers no more calls.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        // Lifecycle callbacks stop first, so no onStart or onStop reaches modules being destroyed.
        findLifecycleOwner()?.lifecycle?.removeObserver(lifecycleObserver)
        // Cancels bridge calls still running in the scope; a callHandler launched after this does
        // not run its body.
        scope.cancel()
        apiContainer.onDestroy()
        appWebViewClientCompat?.dispose()
        appWebViewClient?.dispose()
        chromeClient.detach()
        // The interface is removed before destroy, so no late page call reaches JsBridge.
        removeJavascriptInterface(BRIDGE_NAME)
        destroy()
    }

    /**
     * The native side of window.flutter_inappwebview.callHandler.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun callHandler(handlerName: String, callId: String, args: String?) {
            scope.launch {
                // An unknown name still answers, with ApiResult(false) and an error message, so
                // the page's promise settles.
                val result = apiContainer.handlers[handlerName]?.handle(args)
                    ?: ApiResult(false, errorMsg = "unknown handler: $handlerName")
                val json = SerializationUtil.json.encodeToString(ApiResult.serializer(), result)
                Logger.debug(TAG, "callHandler $handlerName result: $json")
                // callId is quoted as a JS string literal and the JSON goes in as an object
                // literal, giving a call such as _resolve("3", {...}).
                evaluateJavascript("window.flutter_inappwebview._resolve(${JSONObject.quote(callId)}, $json)", null)
            }
        }
    }

    companion object {
        const val TAG = "Tag_AppWebView"
        /**
         * The script reads the native object under this name. Each call takes an id from an
         * increasing counter, and its promise waits in pending until _resolve. For example,
         * callHandler("m_f", {a:1}, "x") passes args as the JSON text of ["{\"a\":1}","x"].
         */
        const val BRIDGE_NAME = "flutter_inappwebview_native"

        /**
         * Defines window.flutter_inappwebview.callHandler; non-string arguments go as JSON text.
         */
        val BRIDGE_SCRIPT = """
            (function() {
              var bridge = window.$BRIDGE_NAME;
              var pending = {};
              var nextId = 0;
              window.flutter_inappwebview = window.flutter_inappwebview || {};
              window.flutter_inappwebview.callHandler = function(handlerName) {
                var args = Array.prototype.slice.call(arguments, 1).map(function(arg) {
                  return (arg == null) ? null : (typeof arg === 'string') ? arg : JSON.stringify(arg);
                });
                var id = String(++nextId);
                return new Promise(function(resolve) {
                  pending[id] = resolve;
                  bridge.callHandler(handlerName, id, JSON.stringify(args));
                });
              };
              window.flutter_inappwebview._resolve = function(id, result) {
                var resolve = pending[id];
                delete pending[id];
                if (resolve) resolve(result);
              };
            })();
        """.trimIndent()

        /**
         * Null when no web view can be made (no WebView package on the device).
         */
        fun create(context: Context, options: WebViewOption?, callbacks: PageCallbacks): AppWebView? {
            // Any exception from construction is logged and turned into null.
            return try {
                AppWebView(context, options, callbacks)
            } catch (e: Exception) {
                Logger.warn(TAG, "create web view failed: $e")
                null
            }
        }
    }
}
