/*
 * Groups the handler functions for page start, page finish and load errors, plus an optional
 * render-process-gone handler that defaults to null.
 */
package app.webview

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView

class PageCallbacks(
    val onPageStarted: (wv: WebView, url: String) -> Unit,
    val onPageFinished: (wv: WebView, url: String) -> Unit,
    val onLoadError: (wv: WebView, url: Uri, errorCode: Int, description: String) -> Unit,
    val onRenderProcessGone: ((WebView, RenderProcessGoneDetail) -> Unit)? = null,
)
