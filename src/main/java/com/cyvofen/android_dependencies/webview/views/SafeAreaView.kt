/*
 * A ConstraintLayout that pads itself on chosen edges by the status bar, navigation bar and
 * display cutout insets. On creation it turns off decor fitting in its host activity's window so
 * content draws behind the system bars. While attached it is its own insets listener: each
 * dispatch caches the combined insets and sets all four paddings from the edge flags. Each edge
 * setter later changes only its own side, from the cached insets or to zero.
 */
package com.cyvofen.android_dependencies.webview.views

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.serialization.Logger

class SafeAreaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), OnApplyWindowInsetsListener {

    /**
     * Null until the first insets dispatch after attaching.
     */
    private var insets: Insets? = null

    private val activity by lazy { context as? Activity }

    var left: Boolean = false
        set(value) {
            // Setting the same value again leaves the padding as it is.
            if (field == value) return

            field = value
            if (value) {
                // Before any insets have arrived, turning the edge on changes nothing now; the
                // next onApplyWindowInsets applies it. With a cached left inset of 48, paddingLeft
                // becomes 48, and turning it off sets it back to 0.
                insets?.let { insets ->
                    setPadding(insets.left, paddingTop, paddingRight, paddingBottom)
                }

            } else {
                setPadding(0, paddingTop, paddingRight, paddingBottom)
            }
        }

    var top: Boolean = false
        set(value) {
            if (field == value) return

            field = value
            if (value) {
                insets?.let { insets ->
                    setPadding(paddingLeft, insets.top, paddingRight, paddingBottom)
                }

            } else {
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            }
        }

    var right: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                insets?.let { insets ->
                    setPadding(paddingLeft, paddingTop, insets.right, paddingBottom)
                }
            } else {
                setPadding(paddingLeft, paddingTop, 0, paddingBottom)
            }
        }

    var bottom: Boolean = false
        set(value) {
            if (field == value) return

            field = value
            if (value) {
                insets?.let { insets ->
                    setPadding(paddingLeft, paddingTop, paddingRight, insets.bottom)
                }
            } else {
                setPadding(paddingLeft, paddingTop, paddingRight, 0)
            }
        }

    /**
     * Null sets the navigation bar to transparent; with no activity the value is only stored.
     */
    var bottomColor: Int? = null
        set(value) {
            field = value
            activity?.run {
                window.navigationBarColor = value ?: Color.TRANSPARENT
            }
        }

    init {
        // The cast yields null when the context is not itself an Activity, and then the window is
        // left alone.
        activity?.run {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
    }

    @Suppress("DEPRECATION")
    private fun setupImmersiveStatusBar(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView)
    }

    override fun onApplyWindowInsets(v: View, insetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        // For a mask of several types each side takes the largest inset: a status bar top of 63
        // and a cutout top of 80 give top 80.
        insets = insetsCompat.getInsets(
            WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars() or
                    WindowInsetsCompat.Type.displayCutout()
        )

        Logger.debug(TAG, "inset: $insets")

        // Edges that are off get zero padding, so any padding set by other code is overwritten.
        setPadding(
            if (left) insets!!.left else 0,
            if (top) insets!!.top else 0,
            if (right) insets!!.right else 0,
            if (bottom) insets!!.bottom else 0
        )
        // The insets are returned unconsumed, so child views still receive them.
        return insetsCompat
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is added on attach and removed on detach, so insets only arrive while the
        // view is in a window.
        ViewCompat.setOnApplyWindowInsetsListener(this, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ViewCompat.setOnApplyWindowInsetsListener(this, null)
    }

    companion object {
        const val TAG = "Tag_SafeAreaView"
    }
}
