/*
 * Tracks the app's activities through Application lifecycle callbacks, which only take effect once
 * this object is registered with the Application. Created activities are kept as weak references
 * keyed by hashCode and removed on destroy. A start/stop counter shows whether any activity is
 * visible, and the last resumed activity is kept so it can be finished on demand.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import util.ActivityUtils

object ActivityTracker : Application.ActivityLifecycleCallbacks {
    //根据情况判断app是否位于前台
    var startedCount = 0
    var resumedActivity: WeakReference<Activity>? = null
    /**
     * Insertion order follows creation order, so lookups and iteration see older activities first.
     */
    val activities: LinkedHashMap<Int, WeakReference<Activity>> = LinkedHashMap()

    fun isStarted() = startedCount > 0

    fun <T : Activity> findActivity(clazz: Class<T>?): T? {
        if (clazz == null) {
            return null
        }

        // Matches the exact runtime class only, not subclasses; entries whose activity was
        // collected are skipped.
        val wr = activities.values.firstOrNull {
            val activity = it.get()
            activity != null && activity.javaClass == clazz && ActivityUtils.isAlive(activity)
        }
        @Suppress("UNCHECKED_CAST")
        return wr?.get() as T?
    }

    fun finishAll() = forEachActivity { it.finish() }

    fun finishResumedActivity() {
        resumedActivity?.get()?.finish()
        resumedActivity?.clear()
    }

    fun forEachActivity(runnable: (Activity) -> Unit) {
        activities.values.forEach {
            val activity = it.get() ?: return@forEach
            runnable(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        this.resumedActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity.hashCode())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities[activity.hashCode()] = WeakReference(activity)
    }
}
