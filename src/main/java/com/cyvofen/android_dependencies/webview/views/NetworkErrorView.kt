/*
 * Builds a network error screen: a centered vertical column with an error image, a message and a
 * pill-shaped refresh button over a radial gradient. Clicks on the button call onReload, which the
 * owner sets; while it is null they do nothing. Each size change rebuilds the gradient for the new
 * bounds, and onDraw paints it behind the children.
 */
package com.cyvofen.android_dependencies.webview.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R
import app.lifecycle.ColorPalette
import unnamed.ColorAlphaHelper
import kotlin.math.hypot

internal class NetworkErrorView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
) : LinearLayout(context, attributeSet) {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.FILL
    }

    var onReload: (() -> Unit)? = null

    init {
        // ViewGroups skip onDraw by default; without this the gradient would never be painted.
        setWillNotDraw(false)

        orientation = VERTICAL
        gravity = Gravity.CENTER

        val imageView = AppCompatImageView(getContext()).apply {
            setImageResource(R.drawable.ic_network_error)
        }
        addView(imageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            it.bottomMargin = ColorAlphaHelper.dp(26)
        })

        val labelView = AppCompatTextView(getContext()).apply {
            text = "网络出了点问题，刷新一下试试"
            ColorAlphaHelper.applyTextColor(this, ColorPalette.gray800)
        }
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            it.bottomMargin = ColorAlphaHelper.dp(26)
        })

        val button = AppCompatTextView(getContext()).apply {
            text = "刷新"
            textSize = 16f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // The radius is half of the 44dp height set below, which gives fully rounded ends.
                cornerRadius = ColorAlphaHelper.dp(22).toFloat()
                setColor(ColorPalette.primaryColor)
            }
            setTextColor(Color.WHITE)
        }
        button.setOnClickListener {
            onRetryClick()
        }
        button.elevation = ColorAlphaHelper.dp(4).toFloat()
        addView(button, LayoutParams(ColorAlphaHelper.dp(112), ColorAlphaHelper.dp(44)))
    }

    private fun onRetryClick() {
        onReload?.invoke()
    }

    /**
     * updateBackground
     *
     * 更新背景渐变色
     */
    private fun updateBackground(width: Int, height: Int) {
        // Using the diagonal as the radius lets the gradient, centered at the top middle, reach
        // both bottom corners: at 1080x1920 px it is about 2203, past the corner distance of about
        // 1994.
        val radius = hypot(width.toDouble(), height.toDouble()).toFloat()
        // Orange fills out to 20% of the radius, fades to white by 50% and stays white after that;
        // CLAMP keeps white past the radius.
        paint.shader = RadialGradient(
            (width / 2f),
            0f,
            radius,
            intArrayOf(
                ColorPalette.orangeSoft3,
                Color.WHITE,
                Color.WHITE,
            ),
            floatArrayOf(0.2f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // onDraw runs before LinearLayout draws its children, so this full-bounds rectangle stays
        // behind them.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBackground(w, h)
    }
}
