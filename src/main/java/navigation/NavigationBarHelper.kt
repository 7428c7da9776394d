/*
 * Helpers that read or set the navigation bar of an activity's window.
 */
package navigation

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object NavigationBarHelper {
    /**
     * "#AARRGGBB" in upper case; null gives null.
     */
    fun toHexString(color: Int?): String? = color?.let { String.format("#%08X", it) }

    fun makeTransparent(activity: Activity) {
        // The flag is needed for the window to paint the bar color set next.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.navigationBarColor = Color.TRANSPARENT
    }

    fun setBarColor(activity: Activity, color: Int) {
        activity.window.navigationBarColor = color
    }

    /**
     * Whether the window shows a navigation bar, read from its insets.
     */
    fun hasNavigationBar(activity: Activity): Boolean {
        // Null insets, from a view not yet attached, answer false. A bar with no bottom inset,
        // such as one at the side, also counts as absent.
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return false
        return insets.isVisible(WindowInsetsCompat.Type.navigationBars()) &&
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom > 0
    }
}
