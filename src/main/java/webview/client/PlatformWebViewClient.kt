/*
 * Does the same event-to-listener bridging as the compat client but extends the platform
 * WebViewClient and reads error code and description straight from the framework WebResourceError.
 * onPageStarted resets content worlds before the fallback document-start injection, and
 * onPageFinished runs document-end scripts, flushes cookies and dispatches a once-per-document
 * ready event in the top frame. dispose nulls the listener so later events are ignored. Each view
 * is cast to AppWebView, so attaching this client to another WebView type throws
 * ClassCastException.
 */
package webview.client

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.webkit.WebViewFeature
import app.webview.PageCallbacks
import com.cyvofen.android_dependencies.webview.AppWebView

class PlatformWebViewClient(var listener: PageCallbacks?) : WebViewClient() {
    fun dispose() {
        this.listener = null
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // Null failingUrl and description are replaced with empty values before the listener sees
        // them.
        listener?.onLoadError?.invoke(view, Uri.parse(failingUrl ?: ""), errorCode, description ?: "")
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val appView = view as AppWebView

        listener?.onPageStarted?.invoke(view, url)

        // clear user content controller
        appView.userContentController.resetContentWorlds()

        // run javascript at document start if WebViewFeature.DOCUMENT_START_SCRIPT is not supported
        injectDocumentStartScript(appView)

        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        val appView = view as AppWebView

        listener?.onPageFinished?.invoke(view, url)

        injectDocumentEndScript(appView)

        super.onPageFinished(view, url)

        // Cookies set during the load are flushed to persistent storage before the ready script
        // runs.
        CookieManager.getInstance().flush()
        val js = "(function() {" +
                "  if ((window.top == null || window.top === window) && window.flutter_inappwebview != null && window.flutter_inappwebview._platformReady == null) {" +
                "    window.dispatchEvent(new Event('flutterInAppWebViewPlatformReady'));" +
                "    window.flutter_inappwebview._platformReady = true;" +
                "  }" +
                "})();"

        appView.evaluateJavascript(js, null)
    }

    /**
     * This overload exists only from API 23; a null request reports nothing, and a null error
     * falls back to ERROR_UNKNOWN with an empty description.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Only main-frame failures are reported; subresource errors are ignored.
        if (request?.isForMainFrame == true) {
            listener?.onLoadError?.invoke(view, request.url, error?.errorCode ?: ERROR_UNKNOWN, error?.description?.toString() ?: "")
        }
    }

    @SuppressLint("RestrictedApi")
    fun injectDocumentStartScript(view: WebView) {
        val appView = view as AppWebView

        // Nothing is evaluated when native document-start scripts are supported.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Document Start scripts
            val startScriptToInject =
                appView.userContentController.generateWrappedCodeForDocumentStart()
            appView.evaluateJavascript(startScriptToInject, null)
        }
    }

    fun injectDocumentEndScript(webView: AppWebView) {
        val js = webView.userContentController.generateWrappedCodeForDocumentEnd()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Returning true signals the renderer crash was handled by the listener; otherwise the
     * superclass decides the result.
     */
    override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (listener?.onRenderProcessGone != null) {
            listener?.onRenderProcessGone?.invoke(webView, detail)
            return true
        }
        return super.onRenderProcessGone(webView, detail)
    }
}
