/*
 * Walks the baseContext chain from the view's context and returns the first Activity; a chain that
 * ends in a context that is not a wrapper yields null.
 */
package unnamed

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

object ContextHelper {
    /**
     * The activity that hosts [view], unwrapping context wrappers; null when there is none.
     */
    fun contextOf(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
}
