/*
 * Each request goes to the activity's window through WindowCompat's insets controller. Orientation
 * is written straight to the activity and is not kept for reset. reset replays mode first, then
 * style. After release drops the activity, every method returns without touching a window and
 * without storing anything new.
 */
package app.platform

import android.app.Activity
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.embedding.engine.systemchannels.PlatformChannel.Brightness
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiMode

/**
 * Applies Flutter's system chrome calls (orientation, system UI mode, bar style) to one activity.
 * The last mode and style are kept, so reset can apply them again, e.g. on resume.
 */
class SystemChromeController(activity: Activity) {
    /**
     * Nullable so release can drop the reference; every method checks it first.
     */
    private var activity: Activity? = activity
    private var currentMode: SystemUiMode? = null
    private var currentStyle: PlatformChannel.SystemChromeStyle? = null

    fun setPreferredOrientations(orientation: Int) {
        activity?.requestedOrientation = orientation
    }

    fun setSystemUiMode(mode: SystemUiMode) {
        // After release there is no window, so the mode is neither applied nor stored.
        val window = activity?.window ?: return
        currentMode = mode
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Every mode lets content draw behind the bars. The modes differ only in whether the bars
        // are shown and in how a swipe brings hidden ones back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        when (mode) {
            SystemUiMode.EDGE_TO_EDGE -> controller.show(WindowInsetsCompat.Type.systemBars())
            SystemUiMode.LEAN_BACK, SystemUiMode.IMMERSIVE -> {
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
            SystemUiMode.IMMERSIVE_STICKY -> {
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /**
     * Fields left null keep what the window has. Brightness DARK means dark icons on a light bar.
     */
    fun setSystemChromeStyle(style: PlatformChannel.SystemChromeStyle) {
        val window = activity?.window ?: return
        currentStyle = style
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        style.statusBarColor?.let { window.statusBarColor = it }
        style.statusBarIconBrightness?.let { controller.isAppearanceLightStatusBars = it == Brightness.DARK }
        style.systemNavigationBarColor?.let { window.navigationBarColor = it }
        style.systemNavigationBarIconBrightness?.let { controller.isAppearanceLightNavigationBars = it == Brightness.DARK }
        // The divider color needs API 28 and the contrast flags need API 29; on older versions
        // those fields are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            style.systemNavigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            style.systemStatusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
            style.systemNavigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
        }
    }

    /**
     * Applies the kept mode and style again.
     */
    fun reset() {
        // Either step is skipped if it was never set, so reset before any mode or style call does
        // nothing.
        currentMode?.let { setSystemUiMode(it) }
        currentStyle?.let { setSystemChromeStyle(it) }
    }

    fun release() {
        activity = null
    }
}
