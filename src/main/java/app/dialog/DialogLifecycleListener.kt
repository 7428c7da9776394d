/*
 * Every callback defaults to a no-op, so implementers override only the events they need.
 */
package app.dialog

/**
 * Lifecycle of a BaseDialogFragment, told to its host and to added listeners.
 */
interface DialogLifecycleListener {
    fun onDialogCreated() {
    }

    fun onDialogShown() {
    }

    fun onDialogDismissed() {
    }

    fun onDialogCancel() {
    }
}
