package app.lifecycle;

import jf.k_2;

/**
 * The String fields are compile-time constants copied into callers. After changing one, rebuild
 * the callers.
 */
public final class RouteNames {

    @k_2
    public static final String SPLASH_PAGE = "splash";

    @k_2
    public static final String LOGIN_PAGE = "login";

    @k_2
    public static final String HTTP_LOG_LIST_WIDGET = "httpLogListWidget";

    @k_2
    public static final String OPEN_NATIVE = "openNative";

    @k_2
    public static final RouteNames INSTANCE = new RouteNames();
}
