/*
 * Holds one compile-time string constant, namespaced with a webview prefix, plus a shared instance
 * of the class.
 */
package app.lifecycle;

import org.jetbrains.annotations.NotNull;

/**
 * WebView相关的方法名
 */
public final class WebViewMethods {

    @NotNull
    public static final String SHOW_PERMISSION_DIALOG = "webview.showPermissionDialog";

    @NotNull
    public static final WebViewMethods INSTANCE = new WebViewMethods();
}
