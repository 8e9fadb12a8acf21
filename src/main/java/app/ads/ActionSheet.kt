package app.ads

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.SwipeDismissDialog

/**
 * A list of actions in the bottom-sheet dialog that [flipboard.gui.ActionDialog] shows: an optional
 * title and header, then one row per item, each with an optional subtitle.
 */
class ActionSheet private constructor(private val activity: Activity) {

    private val dialog = SwipeDismissDialog(activity)
    private val padding = util.AppBundleUtils.dpToPx(activity, 16f)
    private val contentView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private var titleView: TextView? = null

    init {
        dialog.setContentView(contentView)
    }

    fun setTitle(titleRes: Int) {
        val view = titleView ?: textView(18f).also {
            titleView = it
            contentView.addView(it, 0)
        }
        view.setText(titleRes)
    }

    /** Text shown above the items, below the title. */
    fun setHeader(header: CharSequence) {
        contentView.addView(textView(14f).apply { text = header }, if (titleView != null) 1 else 0)
    }

    fun addItem(titleRes: Int, dismissOnClick: Boolean = true, onClick: () -> Unit) =
        addItem(activity.getText(titleRes), dismissOnClick = dismissOnClick, onClick = onClick)

    fun addItem(title: CharSequence, subtitle: CharSequence? = null, subtitleColor: Int = 0, dismissOnClick: Boolean = true, onClick: () -> Unit) {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(textView(16f).apply { text = title })
            if (subtitle != null) {
                addView(textView(13f).apply {
                    text = subtitle
                    if (subtitleColor != 0) setTextColor(subtitleColor)
                })
            }
            setOnClickListener {
                if (dismissOnClick) dialog.dismiss()
                onClick()
            }
        }
        contentView.addView(row)
    }

    fun setOnDismissListener(onDismiss: () -> Unit) {
        dialog.setOnDismissListener { onDismiss() }
    }

    fun show() {
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun textView(sizeSp: Float) = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setPadding(padding, padding / 2, padding, padding / 2)
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity) = ActionSheet(activity)
    }

    /** Inflates [layoutRes] for [addView], without attaching it. */
    fun inflateView(layoutRes: Int): View = android.view.LayoutInflater.from(activity).inflate(layoutRes, contentView, false)

    fun addView(view: View) {
        contentView.addView(view)
    }
}
