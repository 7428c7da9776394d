/*
 * Builds a message box in the constructor from an optional one-line title, up to three lines of
 * detail, a row with cancel and confirm buttons and an optional checkbox line; each part is added
 * only when its text is non-empty. The checkbox state is kept in checked. It is passed to
 * onConfirm or onCancel when the matching button is pressed, after which the dialog is dismissed.
 * Every dismissal, from a button, the back key or an outside touch, ends in onDismissCallback
 * after the base listeners have been told.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.lifecycle.ColorPalette
import unnamed.ColorAlphaHelper.dp
import unnamed.ColorAlphaHelper.setClickThrottle

class MessageDialog(
    context: Context,
    msg: CharSequence?,
    detail: CharSequence?,
    confirmInfo: CharSequence? = "知道了",
    cancelInfo: CharSequence? = null,
    checkInfo: CharSequence? = null,
    checked: Boolean? = null,
    cancelable: Boolean = true,
    private val onConfirm: ((checked: Boolean) -> Unit)? = null,
    private val onCancel: ((checked: Boolean) -> Unit)? = null,
    onDismiss: () -> Unit,
) : BaseDialogFragment(cancelable) {

	private val onDismissCallback: () -> Unit = onDismiss

	/**
	 * A null from the caller counts as unchecked; this value seeds the checkbox and is what both
	 * button callbacks receive, even when no checkbox is shown.
	 */
	private var checked = checked ?: false

	private val rootLayout = LinearLayout(context).apply {
		orientation = LinearLayout.VERTICAL
		gravity = Gravity.CENTER
		val padding = 20.dp
		setPadding(padding, padding, padding, padding)
		layoutParams = ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
	}

	override val contentView: LinearLayout
		get() = rootLayout

	var titleView: TextView? = null
		private set

	init {
		rootLayout.run {
			// The title is created only here, so titleView stays null for an empty or null msg.
			if (!msg.isNullOrEmpty()) {
				titleView = AppCompatTextView(context).apply {
					text = msg
					gravity = Gravity.CENTER
					textSize = 18f
					setTextColor(ColorPalette.textBlack80)
					maxLines = 1
					setClickThrottle(1000)
					layoutParams = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					).also {
						it.bottomMargin = 12.dp
					}
				}
				addView(titleView)
			}

			if (!detail.isNullOrEmpty()) {
				val messageView = AppCompatTextView(context).apply {
					text = detail
					textSize = 14f
					setTextColor(ColorPalette.gray500)
					maxLines = 3
					layoutParams = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					).also {
						it.bottomMargin = 20.dp
					}
				}
				addView(messageView)
			}

			// No row is added when both labels are empty; because confirmInfo has a default, that
			// happens only when the caller passes an empty or null confirm label and no cancel
			// label.
			if (!cancelInfo.isNullOrEmpty() || !confirmInfo.isNullOrEmpty()) {
				val linearLayout = LinearLayout(context).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = Gravity.CENTER
					val btnWidth = 124.dp
					val btnHeight = 46.dp
					if (!cancelInfo.isNullOrEmpty()) {
						val cancelBtn = AppCompatTextView(context).apply {
							background = GradientDrawable().apply {
								cornerRadius = 24.dp.toFloat()
								setStroke(1.dp, ColorPalette.gray250)
							}
							gravity = Gravity.CENTER
							text = cancelInfo
							textSize = 16f
							setTextColor(ColorPalette.gray400)
							setClickThrottle(600)
							layoutParams =
								LinearLayout.LayoutParams(btnWidth, btnHeight).also {
									// The gap only separates the two buttons; a cancel button
									// shown alone gets no right margin.
									it.rightMargin = if (confirmInfo.isNullOrEmpty()) 0 else 20.dp
								}
							setOnClickListener {
								onCancelClick(it)
							}
						}
						addView(cancelBtn)
					}

					if (!confirmInfo.isNullOrEmpty()) {
						val confirmBtn = AppCompatTextView(context).apply {
							background = GradientDrawable().apply {
								cornerRadius = 24.dp.toFloat()
								setColor(ColorPalette.INSTANCE.getPrimaryColor())
							}
							gravity = Gravity.CENTER
							text = confirmInfo
							textSize = 16f
							setTextColor(Color.WHITE)
							setClickThrottle(600)
							layoutParams = LinearLayout.LayoutParams(btnWidth, btnHeight)
							setOnClickListener {
								onConfirmClick(it)
							}
						}
						addView(confirmBtn)
					}
				}
				addView(linearLayout, LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				).also {
					// The 12 dp gap is added only when the checkbox line follows the buttons.
					it.bottomMargin = if (!checkInfo.isNullOrEmpty()) 12.dp else 0
				})
			}

			if (!checkInfo.isNullOrEmpty()) {
				val checkboxLayout = LinearLayout(context).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = Gravity.CENTER
					val checkboxView = CheckBox(context).apply {
						// Set before the listener is attached, so seeding the state does not call
						// onCheckChanged.
						isChecked = this@MessageDialog.checked
						buttonTintList = ColorStateList.valueOf(ColorPalette.INSTANCE.getPrimaryColor())
						setOnCheckedChangeListener { buttonView, isChecked ->
							onCheckChanged(buttonView, isChecked)
						}
					}
					addView(
						checkboxView,
						LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
						).also {
							it.rightMargin = 4.dp
						})
					addView(AppCompatTextView(context).apply {
						text = checkInfo
						textSize = 14f
						setTextColor(ColorPalette.textBlack40)
					})
				}
				addView(
					checkboxLayout,
					LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				)
			}
		}
	}

	private fun onConfirmClick(view: View) {
		// The callback gets the checkbox state at the moment of the click and runs before dismiss
		// is called.
		onConfirm?.invoke(checked)
		dismiss()
	}

	private fun onCancelClick(view: View) {
		// Only this button reaches onCancel; a cancel by back key or outside touch goes through
		// the base onCancel, which notifies listeners but not this callback.
		onCancel?.invoke(checked)
		dismiss()
	}

	private fun onCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
		checked = isChecked
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// Runs after the base class has notified its listeners, for every kind of dismissal.
		onDismissCallback()
	}
}
