/*
 * Color and view helpers: alpha replacement, dp conversion, visibility, click throttling and the
 * rotation setting.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

/**
 * 颜色与 View 的工具方法
 */
object ColorAlphaHelper {

    /**
     * Replaces the alpha of [color]; [alpha] runs from 0 (transparent) to 1 (opaque).
     */
    fun withAlpha(color: Int, alpha: Float): Int {
        // Out-of-range alpha is clamped and the scaled value truncated, so 0xFF336699 with 0.5
        // gives 127, that is 0x7F336699.
        return (color and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).toInt() shl 24)
    }

    val Int.dp: Int
        get() = dp(this)

    /**
     * Uses the system display density and rounds half up: at density 2.75, dp(10) is 27.5 + 0.5,
     * giving 28.
     */
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /**
     * true hides the view (GONE), false shows it.
     */
    @JvmName("setViewVisible")
    fun setVisible(view: View, hide: Boolean) {
        view.isVisible = !hide
    }

    fun View.setVisible(hide: Boolean) = setVisible(this, hide)

    /**
     * Clicks within [intervalMs] of the last handled click are dropped.
     */
    fun View.setClickThrottle(intervalMs: Long) {
        // Each call keeps its own last time, and the first release always passes because last is
        // still 0.
        var last = 0L
        // Replaces any touch listener already set. A consumed ACTION_UP never reaches the view's
        // click handling. At 500 ms, releases at 1000 and 1300 keep only the first, and one at
        // 1600 passes.
        setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                val now = SystemClock.elapsedRealtime()
                if (last != 0L && now - last < intervalMs) return@setOnTouchListener true
                last = now
            }
            false
        }
    }

    fun applyTextColor(view: TextView, color: Int) {
        view.setTextColor(color)
    }

    fun getActivity(view: View): Activity? = ContextHelper.contextOf(view)

    /**
     * Whether the user allows the screen to follow the device's rotation.
     */
    fun isRotationAllowed(context: Context): Boolean =
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
}
