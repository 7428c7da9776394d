/*
 * Connects a WebView's permission prompts, console output and load progress to the app. A page's
 * permission request is checked one resource at a time against mic or camera permissions inside a
 * coroutine on the app scope. The request is then granted or denied as a whole. The job is kept so
 * that a cancelled request or detach can stop it. Each progress update runs script injection again
 * through whichever client the view holds.
 */
package com.cyvofen.android_dependencies.webview.client

import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import app.lifecycle.AppContextHolder
import app.lifecycle.WebViewMethods
import app.prefs.FrontendDetectionPrefs
import app.prefs.preference
import app.serialization.Logger

import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.apis.PermissionType

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppWebViewChromeClient(private var webView: AppWebView?) :
    WebChromeClient() {

    /**
     * Holds the coroutine of the most recent permission request so that cancellation can reach it.
     */
    private var permissionJob: Job? = null

    /**
     * Once the view reference is cleared, later permission requests return early without an
     * answer.
     */
    fun detach() {
        webView = null
        permissionJob?.cancel()
        permissionJob = null
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Logger.debug("WebView", consoleMessage.message())

        // Returning false leaves the message to WebView's default console handling as well.
        return false
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        Logger.debug(TAG, "onPermissionRequest, origin: ${request.origin} resources: ${request.resources.contentToString()}")

        val webView = webView ?: return
        // An empty resource list has nothing to check, so it is granted at once.
        if (request.resources.isEmpty()) {
            request.grant(request.resources)
            return
        }

        permissionJob = AppContextHolder.scope.launch {
            var granted = true
            for (resource in request.resources) {
                val permission = when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        PermissionType.Mic
                    }
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        PermissionType.Camera
                    }
                    else -> {
                        // Any resource other than audio or video capture denies the whole request
                        // and ends the coroutine.
                        Logger.debug(TAG, "unknown resource: $resource")
                        request.deny()
                        return@launch
                    }
                }

                val alreadyGranted = permission.isGranted(webView.context)
                // The flag is stored per resource under a key of the form SHOW_PERMISSION_DIALOG's
                // value, a dot, then the resource string.
                var dialogShown by FrontendDetectionPrefs.preferences.preference(
                    "${WebViewMethods.SHOW_PERMISSION_DIALOG}.$resource",
                    false,
                )
                if (!alreadyGranted) {
                    // The second argument is true only on the first request for this resource,
                    // because the stored flag becomes true after it.
                    val requested = permission.request(webView.context, !dialogShown)
                    dialogShown = true
                    // One refused resource stops the loop, and the whole request is denied.
                    if (!requested) {
                        granted = false
                        break
                    }
                }
            }

            Logger.debug(TAG, "allGranted: $granted")

            if (granted) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        super.onPermissionRequestCanceled(request)
        permissionJob?.cancel()
        permissionJob = null
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // The cast throws if the view is not an AppWebView.
        val webView = view as AppWebView

        // The compat client takes priority, and appWebViewClient is used only when it is null.
        if (webView.appWebViewClientCompat != null) {
            webView.appWebViewClientCompat?.loadCustomJavaScriptOnPageStarted(webView)
        } else {
            webView.appWebViewClient?.injectDocumentStartScript(webView)
        }
    }

    companion object {
        private const val TAG = "Tag_WebViewChromeClient"
    }
}
