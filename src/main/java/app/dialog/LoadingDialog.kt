/*
 * Shows a small black rounded box holding a white circular progress indicator and, when a message
 * is given, a white line of text under it. The whole view tree is built in the constructor from
 * the given context. It is handed to the base class through the contentView and background
 * overrides. The indicator either spins or shows determinate progress bounded by max, and
 * setProgress moves it.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import unnamed.ColorAlphaHelper.dp

class LoadingDialog(
    context: Context,
    cancelable: Boolean = true,
    message: CharSequence?,
    private val indeterminate: Boolean,
    private val max: Int = 0
): BaseDialogFragment(cancelable) {
    /**
     * Created on first use, which happens while rootLayout is built; it reads indeterminate and
     * max, which as constructor properties are already assigned by then.
     */
    val indicator by lazy { createIndicator(context, this) }
    /**
     * Built only when the message is non-empty or when outside code reads it; a later read for an
     * empty message yields a TextView that is not in the layout.
     */
    val messageView by lazy { createMessageView(context, message) }

    private val blackBackground = GradientDrawable().apply {
        cornerRadius = 4.dp.toFloat()
        setColor(Color.BLACK)
    }

    private val rootLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val padding = 12.dp
        setPadding(padding, padding, padding, padding)
        addView(indicator, ViewGroup.LayoutParams(64.dp, 64.dp))
        if (!message.isNullOrEmpty()) addView(messageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also {
            it.topMargin = 4.dp
        })
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * The base class reads this getter only when building the dialog, after construction, so
     * blackBackground is set by then and the base default drawable goes unused.
     */
    override val background: Drawable?
        get() = blackBackground

    override val contentView: LinearLayout
        get() = rootLayout

    override fun onResume() {
        super.onResume()
        dialog?.window?.let {
            val lp = it.attributes
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
    }

    fun setProgress(progress: Int) {
        // Values above the indicator's max are capped: with max 100, 150 becomes 100, and with the
        // default max of 0, setProgress(50) becomes 0. Values below 0 are passed through
        // unchanged.
        indicator.setProgressCompat(progress.coerceAtMost(indicator.max), true)
    }

    private fun createMessageView(context: Context, message: CharSequence?): TextView {
        return TextView(context).apply {
            textSize = 14F
            setTextColor(Color.WHITE)
            text = message
        }
    }

    private fun createIndicator(
        context: Context,
        loadingDialogFragment: LoadingDialog
    ): CircularProgressIndicator {
        return CircularProgressIndicator(context).apply {
            indicatorSize = 64.dp
            trackThickness = 2.dp
            setIndicatorColor(Color.WHITE)
            trackColor = Color.TRANSPARENT
            isIndeterminate = loadingDialogFragment.indeterminate
            max = loadingDialogFragment.max
        }
    }
}
