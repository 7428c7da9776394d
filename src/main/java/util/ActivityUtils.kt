/*
 * @JvmStatic lets Java call isAlive statically; a null activity counts as not alive.
 */
package util

import android.app.Activity

object ActivityUtils {
    /**
     * An activity is alive until it starts finishing or is destroyed.
     */
    @JvmStatic
    fun isAlive(activity: Activity?): Boolean = activity != null && !activity.isFinishing && !activity.isDestroyed
}
