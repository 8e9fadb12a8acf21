/*
 * Builds and shows a swipe-dismissable dialog through a fluent API. A Factory method constructs
 * the ActionDialog, fills the title and description in its ActionDialogView, and installs that
 * view in a SwipeDismissDialog. Setters then add primary or secondary buttons, list rows or custom
 * views, and the button and listener setters return the instance for chaining. A button click
 * always dismisses the dialog before running its callback, while a row does so only if
 * dismissOnClick is set. Call show() last; it does nothing while the activity is finishing.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import util.ObservableUtils

/**
 * The constructor is private, so instances come only from the Factory methods, which are also what
 * attach contentView to dialog.
 */
class ActionDialog private constructor(private val activity: Activity) {

    private val dialog = SwipeDismissDialog(activity)
    /**
     * Each dialog has one content view, and every setter below edits it in place.
     */
    private val contentView = ActionDialogView(activity)

    /**
     * Only calls showContent on the primary button and does not run the primary click listener. It
     * is the counterpart of updatePrimaryText, which calls showLoading.
     */
    fun clickPrimary() {
        contentView.actionButtonPrimary.showContent()
    }

    /**
     * Returns this for chaining. setOnDismissListener below hands its callback to the same
     * dialog.setOnDismissListener but returns nothing.
     */
    fun setOnDismiss(onDismiss: () -> Unit): ActionDialog {
        dialog.setOnDismissListener {
            onDismiss.invoke()
        }

        return this
    }

    fun setOnCancel(onCancel: () -> Unit): ActionDialog {
        dialog.setOnCancelListener {
            onCancel.invoke()
        }

        return this
    }

    /**
     * Resolves the text with activity.getString, which throws for an unknown resource id. The
     * callback defaults to an empty action, so the button then only dismisses the dialog.
     */
    fun setPrimaryAction(@StringRes actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = NoOpPrimaryAction): ActionDialog {
        val actionPrimaryText = activity.getString(actionPrimaryResId)
        return setPrimaryActionText(actionPrimaryText, onPrimaryActionClick)
    }

    fun setPrimaryActionText(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit): ActionDialog {
        // Sets VISIBLE on every call, so the button is shown whatever visibility the layout gave
        // it.
        contentView.actionButtonPrimary.apply {
            visibility = View.VISIBLE
            setText(actionPrimaryText)
            setOnClickListener {
                // Dismissal comes before the callback, so every press closes the dialog whatever
                // the callback does.
                dialog.dismiss()
                onPrimaryActionClick.invoke()
            }
        }

        return this
    }

    fun setSecondaryAction(@StringRes actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = NoOpSecondaryAction): ActionDialog {
        val actionPrimaryText = activity.getString(actionSecondaryResId)
        return setSecondaryActionText(actionPrimaryText, onSecondaryActionClick)
    }

    fun setSecondaryActionText(actionSecondaryText: CharSequence, onSecondaryActionClick: () -> Unit = NoOpSecondaryTextAction): ActionDialog {
        contentView.actionButtonSecondary.apply {
            visibility = View.VISIBLE
            setText(actionSecondaryText)
            setOnClickListener {
                dialog.dismiss()
                onSecondaryActionClick()
            }
        }

        return this
    }

    fun show() {
        // Skipped while the activity is finishing, so no dialog is opened for an activity on its
        // way out; the call then silently does nothing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    fun updatePrimaryText(text: CharSequence?) {
        contentView.actionButtonPrimary.showLoading(text)
    }

    /* As an action sheet: a title, a header, then one row per action. */
    fun setTitle(@StringRes titleRes: Int) = ObservableUtils.setTextOrGone(contentView.titleTextView, activity.getText(titleRes))

    /** Text shown above the items, below the title. */
    fun setHeader(header: CharSequence) = ObservableUtils.setTextOrGone(contentView.descriptionTextView, header)

    /**
     * This overload takes no subtitle, so rows built from a resource id always have a single line.
     */
    fun addItem(@StringRes titleRes: Int, dismissOnClick: Boolean = true, onClick: () -> Unit) =
        addItem(activity.getText(titleRes), dismissOnClick = dismissOnClick, onClick = onClick)

    /**
     * Each row is a vertical LinearLayout holding a 16sp title, plus a 13sp subtitle only when
     * subtitle is non-null. Rows are appended to itemsView in call order.
     */
    fun addItem(title: CharSequence, subtitle: CharSequence? = null, subtitleColor: Int = 0, dismissOnClick: Boolean = true, onClick: () -> Unit) {
        val row = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(itemText(16f).apply { text = title })
            if (subtitle != null) {
                addView(itemText(13f).apply {
                    text = subtitle
                    // A value of 0 means unset, and the subtitle keeps the TextView's default
                    // color.
                    if (subtitleColor != 0) setTextColor(subtitleColor)
                })
            }
            setOnClickListener {
                // With dismissOnClick false the dialog stays open and only onClick runs, so the
                // row can be tapped again.
                if (dismissOnClick) dialog.dismiss()
                onClick()
            }
        }
        contentView.itemsView.addView(row)
    }

    fun setOnDismissListener(onDismiss: () -> Unit) {
        dialog.setOnDismissListener { onDismiss() }
    }

    fun dismiss() = dialog.dismiss()

    /** Inflates [layoutRes] for [addView], without attaching it. */
    fun inflateView(layoutRes: Int): View = android.view.LayoutInflater.from(activity).inflate(layoutRes, contentView.itemsView, false)

    fun addView(view: View) = contentView.itemsView.addView(view)

    /**
     * Adds 8dp of padding above and below, converted to pixels with AppBundleUtils.dpToPx. A row
     * with a subtitle holds two such TextViews, which gives 32dp of vertical padding in total.
     */
    private fun itemText(sizeSp: Float) = android.widget.TextView(activity).apply {
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp)
        val padding = util.AppBundleUtils.dpToPx(activity, 8f)
        setPadding(0, padding, 0, padding)
    }

    /**
     * These are empty callbacks used as parameter defaults, and each is a singleton shared by all
     * dialogs.
     */
    private object NoOpPrimaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    private object NoOpSecondaryTextAction : () -> Unit {
        override fun invoke() {
        }
    }

    private object NoOpSecondaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    companion object Factory {
        /** An empty dialog, to fill as an action sheet. */
        @JvmStatic
        fun create(activity: Activity) = createFromText(activity, null)

        /**
         * titleResId goes through getString and must exist. descriptionResId defaults to 0 and is
         * passed unchanged to ObservableUtils.getText.
         */
        fun createFromResId(activity: Activity,
                            @StringRes titleResId: Int,
                            @StringRes descriptionResId: Int = 0,
                            swipeDismissable: Boolean = true,
                            cancelable: Boolean = true,
                            enableClickableLinks: Boolean = false) = createFromText(activity,
                activity.getString(titleResId),
                ObservableUtils.getText(activity, descriptionResId),
                swipeDismissable,
                cancelable,
                enableClickableLinks)

        /**
         * @return An ActionDialog with content filled out. Use other methods to setup up actions.
         * This dialog is not yet visible.
         */
        fun createFromText(activity: Activity,
                           titleText: CharSequence?,
                           descriptionText: CharSequence? = null,
                           swipeDismissable: Boolean = true,
                           cancelable: Boolean = true,
                           enableClickableLinks: Boolean = false): ActionDialog {
            // The apply block runs in the companion, which may access the private dialog and
            // contentView.
            return ActionDialog(activity).apply {
                ObservableUtils.setTextOrGone(contentView.titleTextView, titleText)
                ObservableUtils.setTextOrGone(contentView.descriptionTextView, descriptionText)

                if (enableClickableLinks) {
                    // LinkMovementMethod makes ClickableSpans in the description respond to taps;
                    // without it, links are drawn but do nothing.
                    contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                }

                dialog.setContentView(contentView)
                // Swipe and cancel behaviour are fixed here from the factory arguments, and
                // ActionDialog has no setter to change them later.
                dialog.setSwipeDismissable(swipeDismissable)
                dialog.setCancelable(cancelable)
            }
        }
    }
}
