/*
 * Constant names stay lower-case, and @Keep stops shrinking from removing or renaming them in a
 * minified build.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep

/**
 * Events that the bridge modules send to the page's container (WebViewContainer.handleEvent).
 */
@Keep
enum class EventType {
    appBar,
    webViewConfig,
    navigatorPop,
    tryHistoryPop,
    logout,
    openNativePage,
    lockOrientation,
    changeStatusBarState,
    changeSafeArea,
    changeOrientation,
    setStatusBarDark,
    openInWebView,
    navigatorReplace,
}
