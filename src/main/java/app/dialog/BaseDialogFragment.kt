/*
 * Gives dialog fragments a shared setup: the constructor flags are applied to the fragment in
 * onCreate and to the dialog in onCreateDialog, and the size is applied to the window on every
 * onResume. Subclasses supply a window background and an optional content view by overriding the
 * two open properties. These are read only when the dialog is built, so overrides may return
 * fields of the subclass. A set of DialogLifecycleListener objects, filled by addListener and by
 * onAttach from the host, hears created, shown, cancel and dismissed events until onDestroy
 * empties it.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import unnamed.ColorAlphaHelper.dp

abstract class BaseDialogFragment(
    private val cancelable: Boolean,
    private val width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
) : DialogFragment() {

    open val background: Drawable? = GradientDrawable().apply {
        cornerRadius = 10.dp.toFloat()
        setColor(Color.WHITE)
    }

    open val contentView: View? = null

    /**
     * A hash set, so adding the same listener twice keeps one entry, and the order in which
     * listeners are called is not fixed.
     */
    private val listeners: MutableSet<DialogLifecycleListener> = hashSetOf()

    fun addListener(listener: DialogLifecycleListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DialogLifecycleListener) {
        listeners.remove(listener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? DialogLifecycleListener ?: (parentFragment as? DialogLifecycleListener))?.let {
            addListener(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment's own cancel flag in line with the dialog flags set in
        // onCreateDialog.
        isCancelable = cancelable
        listeners.forEach { it.onDialogCreated() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            it.window?.let { window ->
                background?.let { drawable ->
                    window.setBackgroundDrawable(drawable)
                }
            }
            it.setCanceledOnTouchOutside(cancelable)
            it.setCancelable(cancelable)
            // When not cancelable, back key events with repeatCount 0 are consumed so the dialog
            // stays open; other keys, and all keys when cancelable, return false and get the
            // default handling.
            it.setOnKeyListener { _, keyCode, event ->
                if (!cancelable && keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
                    // 返回键不可取消
                    return@setOnKeyListener true
                }
                false
            }
            contentView?.let { view ->
                // A dialog shown again keeps its view, still in the content of the one before.
                (view.parent as? ViewGroup)?.removeView(view)
                it.setContentView(view)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the references to the host and other listeners; a later onAttach fills the set
        // again.
        listeners.clear()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listeners.forEach { it.onDialogCancel() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listeners.forEach {
            it.onDialogDismissed()
        }
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.let {
            // Runs on every resume, so a size or gravity set on the window elsewhere is
            // overwritten whenever the fragment comes back.
            val lp = it.attributes
            lp.width = width
            lp.height = height
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
    }

    override fun onStart() {
        // Set before super.onStart shows the dialog, since the show message takes the listener
        // set at that time. This replaces any other OnShowListener on the same dialog.
        dialog?.setOnShowListener {
            listeners.forEach {
                it.onDialogShown()
            }
        }
        super.onStart()
    }
}
