/*
 * Shows an app bar for a WebView page: a label and a start icon from the image_text layout, styled
 * from AppBarOption and WebViewOption. setOptions stores the options and calls refresh, which
 * applies visibility, colors, the title and the icon state. Tapping the icon first asks the page
 * through a script, and PopCallback then goes back in history or finishes the activity.
 */
package com.cyvofen.android_dependencies.webview.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import util.ActivityUtils
import app.R
import app.layout.ImageTextBinding
import app.webview.TypedValueCallback
import com.cyvofen.android_dependencies.webview.types.AppBarOption
import com.cyvofen.android_dependencies.webview.types.WebViewOption
import org.intellij.lang.annotations.Language
import unnamed.ColorAlphaHelper

class AppBarView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
): ConstraintLayout(context, attributeSet) {
    private val binding: ImageTextBinding

    /**
     * Both are lateinit, so setOptions must have set each one before refresh, onReceivedTitle or a
     * back click reads it, or the read throws.
     */
    private lateinit var appBarOption: AppBarOption
    private lateinit var webViewOption: WebViewOption
    /**
     * Assigned by the owner; while it is null, back taps evaluate nothing and the icon shows
     * close.
     */
    var webView: WebView? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.image_text, this)
        binding = ImageTextBinding.bind(view)
        binding.startIcon.setOnClickListener {
            onBackClick()
        }
    }

    private fun onBackClick() {
        // Lets the page handle the back action first; the result is processed in PopCallback
        webView?.evaluateJavascript(popCallbackScript, PopCallback(this))
    }

    private fun setTitle(title: String?) {
        binding.label.text = title
    }

    fun refresh(complete: (() -> Unit)? = null) {
        // The flag passed to setVisible hides the view when true
        ColorAlphaHelper.setVisible(this, !appBarOption.visible)
        setBackgroundColor(appBarOption.bgColor)

        binding.label.setTextColor(appBarOption.color)

        // A non-empty staticTitle wins, then a non-empty defaultTitle, then empty text.
        val title = if (!appBarOption.staticTitle.isNullOrEmpty()) {
            appBarOption.staticTitle!!
        } else if (webViewOption.defaultTitle.isNotEmpty()) {
            webViewOption.defaultTitle
        } else {
            ""
        }

        if (!appBarOption.dynamicTitle) {
            setTitle(title)
        }
        // The icon hides unless showIcon is on, and also when hideBackWisely is on with no
        // history: e.g. both flags on at the first page hide it, and a null webView counts as no
        // history.
        ColorAlphaHelper.setVisible(
            binding.startIcon,
            !(appBarOption.showIcon && !(appBarOption.hideBackWisely && webView?.canGoBack() != true))
        )

        updateBackIcon()

        complete?.invoke()
    }

    fun updateBackIcon() {
        binding.startIcon.setImageResource(
            if (webView?.canGoBack() == true) {
                R.drawable.ic_back
            } else {
                R.drawable.ic_close
            }
        )
    }

    fun setOptions(option: AppBarOption? = null, webviewOption: WebViewOption? = null, complete: (() -> Unit)? = null) {
        if (option != null) {
            this.appBarOption = option
        }
        if (webviewOption != null) {
            this.webViewOption = webviewOption
        }
        refresh(complete)
    }

    fun onReceivedTitle(webView: WebView) {
        if (appBarOption.dynamicTitle) {
            setTitle(webView.title ?: "")
        }
    }

    /**
     * Does nothing without a live activity; otherwise it pops unless the page answered
     * "intercept", and isReviewing overrides that answer.
     */
    class PopCallback(private val view: AppBarView) : TypedValueCallback<String>() {
        override fun onValueParsed(value: String?) {
            val activity = ColorAlphaHelper.getActivity(view) ?: return
            if (!ActivityUtils.isAlive(activity)) {
                return
            }

            if (view.webViewOption.isReviewing || value != "intercept") {
                val webView = view.webView
                if (webView?.canGoBack() == true) {
                    webView.goBack()
                    view.updateBackIcon()
                } else if (!view.appBarOption.hideBackWisely) {
                    activity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * The guards make the expression evaluate to a falsy value when the page defines no
         * capAppInfo.onPagePopCallback function, so such pages cannot intercept the back action.
         */
        @Language("JavaScript")
        const val popCallbackScript =
            "window.capAppInfo && typeof window.capAppInfo.onPagePopCallback === \"function\" && window.capAppInfo.onPagePopCallback()"
    }
}
