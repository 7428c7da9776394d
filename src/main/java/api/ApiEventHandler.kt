/*
 * Default handling forwards every event to dispatchEvent, which does nothing, so implementers
 * override either one; refresh also defaults to a no-op.
 */
package api

import com.cyvofen.android_dependencies.webview.types.ApiEvent

/**
 * Receives the events that the bridge modules send (RegisterableApi.sendEvent). A host activity
 * passes them on through dispatchEvent unless it handles them itself.
 */
interface ApiEventHandler {
    fun handleEvent(event: ApiEvent<Any>) = dispatchEvent(event)

    fun dispatchEvent(event: ApiEvent<Any>) {
    }

    fun refresh() {
    }
}
