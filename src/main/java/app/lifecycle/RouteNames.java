/*
 * Collects route names as compile-time string constants; Java inlines such constants into the
 * classes that use them, so changing one requires recompiling those callers.
 */
package app.lifecycle;

import org.jetbrains.annotations.NotNull;

public final class RouteNames {

    @NotNull
    public static final String SPLASH_PAGE = "splash";

    @NotNull
    public static final String LOGIN_PAGE = "login";

    @NotNull
    public static final String HTTP_LOG_LIST_WIDGET = "httpLogListWidget";

    @NotNull
    public static final String OPEN_NATIVE = "openNative";

    @NotNull
    public static final RouteNames INSTANCE = new RouteNames();
}
