/*
 * Both methods set the window's navigation bar color; clearing sets it to fully transparent.
 */
package statusbar

import android.app.Activity
import android.graphics.Color

/**
 * 底部 (导航栏) 颜色
 */
object StatusBarHelper {
    fun applyBottomColor(activity: Activity, color: Int) {
        activity.window.navigationBarColor = color
    }

    fun clearBottomColor(activity: Activity) {
        activity.window.navigationBarColor = Color.TRANSPARENT
    }
}
