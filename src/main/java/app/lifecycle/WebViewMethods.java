package app.lifecycle;

import jf.k_2;

/**
 * WebView相关的方法名
 */
public final class WebViewMethods {

    /**
     * A compile-time constant inlined into callers. Rebuild them after changing it.
     */
    @k_2
    public static final String SHOW_PERMISSION_DIALOG = "webview.showPermissionDialog";

    @k_2
    public static final WebViewMethods INSTANCE = new WebViewMethods();
}
