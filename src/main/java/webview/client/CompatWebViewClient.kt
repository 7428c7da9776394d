/*
 * Bridges WebView page events to the optional PageCallbacks listener and injects user scripts
 * around each navigation, using the androidx compat client so error details are read only when the
 * runtime supports them. On page start it notifies the listener, resets content worlds, then runs
 * document-start scripts by hand when native support is missing. On page finish it notifies, runs
 * document-end scripts, flushes cookies and fires a one-time ready event. The listener is the only
 * mutable state; dispose clears it so later callbacks do nothing.
 */
package webview.client

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import app.webview.PageCallbacks
import com.cyvofen.android_dependencies.webview.AppWebView

class CompatWebViewClient(
    var listener: PageCallbacks?,
) : WebViewClientCompat() {
    /**
     * Evaluates the controller's wrapped document-end code with no result callback; onPageFinished
     * calls it right after notifying the listener.
     */
    fun injectDocumentEndScript(webView: AppWebView) {
        val js = webView.userContentController.generateWrappedCodeForDocumentEnd()
        webView.evaluateJavascript(js, null)
    }

    fun dispose() {
        listener = null
    }

    @SuppressLint("RestrictedApi")
    fun loadCustomJavaScriptOnPageStarted(view: WebView) {
        // The cast throws ClassCastException if this client is attached to a WebView that is not
        // an AppWebView; every override here relies on it.
        val appView = view as AppWebView
        // Script injection happens here only when the WebView lacks native document-start script
        // support; otherwise this method evaluates nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Document Start scripts
            val startScriptToInject =
                appView.userContentController.generateWrappedCodeForDocumentStart()
            appView.evaluateJavascript(startScriptToInject, null)
        }
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // A null failingUrl is parsed from an empty string and a null description becomes "", so
        // the listener always receives non-null values.
        listener?.onLoadError?.invoke(view, Uri.parse(failingUrl ?: ""), errorCode, description ?: "")
    }

    /**
     * Called when a document begins to load.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val appView = view as AppWebView

        listener?.onPageStarted?.invoke(view, url)

        // clear user content controller
        appView.userContentController.resetContentWorlds()

        // run javascript at document start if WebViewFeature.DOCUMENT_START_SCRIPT is not supported
        loadCustomJavaScriptOnPageStarted(appView)

        super.onPageStarted(view, url, favicon)
    }

    /**
     * Called when a document is loaded.
     */
    override fun onPageFinished(view: WebView, url: String) {
        val appView = view as AppWebView

        listener?.onPageFinished?.invoke(view, url)

        injectDocumentEndScript(appView)

        super.onPageFinished(view, url)

        CookieManager.getInstance().flush()
        // The script fires the ready event only in the top frame, and only when the bridge object
        // exists without the _platformReady flag; setting the flag keeps a repeated page-finished
        // call on the same document from dispatching it twice.
        val js = "(function() {" +
                "  if ((window.top == null || window.top === window) && window.flutter_inappwebview != null && window.flutter_inappwebview._platformReady == null) {" +
                "    window.dispatchEvent(new Event('flutterInAppWebViewPlatformReady'));" +
                "    window.flutter_inappwebview._platformReady = true;" +
                "  }" +
                "})();"

        appView.evaluateJavascript(js, null)
    }


    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // These defaults keep the report usable on WebViews lacking the error features: errorCode
        // stays ERROR_UNKNOWN and description stays empty.
        var errorCode = ERROR_UNKNOWN
        var description = ""
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
            errorCode = error.errorCode
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) {
            description = error.description.toString()
        }
        // Failures of subresources and iframes are dropped; only main-frame errors reach the
        // listener.
        if (request.isForMainFrame) {
            listener?.onLoadError?.invoke(view, request.url, errorCode, description)
        }
    }

    override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true tells WebView the crashed renderer was handled; without a listener
        // handler the superclass result is returned instead.
        if (listener?.onRenderProcessGone != null) {
            listener?.onRenderProcessGone?.invoke(webView, detail)
            return true
        }
        return super.onRenderProcessGone(webView, detail)
    }
}
