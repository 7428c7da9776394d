/*
 * Base activity that tracks at most one dialog fragment at a time. showDialog dismisses the
 * current dialog before adding the new one, unless the current one is a non-cancelable
 * LoadingDialog, in which case the new dialog is dropped. The dialog lifecycle callbacks are empty
 * hooks.
 */
package com.cyvofen.android_dependencies

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.dialog.DialogLifecycleListener
import app.dialog.LoadingDialog
import app.lifecycle.ActivityTracker
import util.ActivityUtils

abstract class BaseActivity : FragmentActivity(), DialogLifecycleListener {

    /**
     * The dialog most recently accepted by showDialog; it is reset to null on dismissal or on a
     * failed commit.
     */
    var currentDialog: DialogFragment? = null

    override fun onDialogShown() {

    }

    override fun onDialogDismissed() {

    }

    override fun onDialogCancel() {

    }

    fun dismissCurrentDialog() {
        try {
            if (ActivityUtils.isAlive(this)) {
                if (currentDialog != null
                    && currentDialog!!.dialog != null
                    && currentDialog!!.dialog!!.isShowing) {
                    currentDialog?.dismiss()
                }
            }
        } catch (ignored: IllegalStateException) {
        } finally {
            // Cleared in finally, so the reference is dropped even when dismiss throws or the
            // activity is no longer alive.
            currentDialog = null
        }
    }

    fun showDialog(newDialog: DialogFragment) {
        val previous = currentDialog
        // A non-cancelable loading dialog blocks every new dialog, so the call returns without
        // showing newDialog.
        if (previous is LoadingDialog && !previous.isCancelable) {
            return
        }
        dismissCurrentDialog()
        this.currentDialog = newDialog
        try {
            // The dialog is committed only when the activity is alive and the tracker reports
            // started; otherwise newDialog stays recorded as current without being shown.
            if (ActivityUtils.isAlive(this) && ActivityTracker.isStarted()) {
                val ft = supportFragmentManager.beginTransaction()
                ft.add(newDialog, "dialog").commit()
            }
        } catch (e: IllegalStateException) {
            // A failed commit leaves no dialog recorded as current.
            currentDialog = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
