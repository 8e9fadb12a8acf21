/*
 * Holds a dialog's settings, given through setters before show(). onCreateDialog builds a
 * ValidatedEditText inside a TextInputLayout from them and keeps it in editText for the listener.
 * Once shown, the positive button calls listener.onPositiveClick without closing the dialog, so
 * the listener must check editText.isValid() and dismiss the dialog itself. Negative, cancel and
 * dismiss events are forwarded to the listener as well.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.FLEditText
import validation.TextValidator

/**
 * A dialog with one text field; the positive button reports to the listener, which checks the
 * field's [validators] through [ValidatedEditText.isValid] before it dismisses the dialog.
 */
class EditTextDialogFragment : DialogFragment() {
    /**
     * This list is handed to the field by reference, so validators added later, even after the
     * dialog is built, are still checked.
     */
    val validators = ArrayList<TextValidator>()
    private var titleRes = 0
    private var title: CharSequence? = null
    private var hint: CharSequence? = null
    private var positiveButtonRes = 0
    private var negativeButtonRes = 0
    /**
     * For example, setInputType(TYPE_TEXT_FLAG_CAP_SENTENCES) stores the text class combined with
     * that flag.
     */
    private var inputType = InputType.TYPE_CLASS_TEXT
    /**
     * 0 means no limit: no length filter and no counter maximum.
     */
    private var maxLength = 0
    private var maxLines = 1
    private var counterEnabled = false
    private var initialText: CharSequence? = null
    private var listener: DialogItemClickListener? = null

    /**
     * Null until onCreateDialog runs, and replaced each time the dialog is created.
     */
    var editText: ValidatedEditText? = null
        private set

    fun setTitleRes(titleRes: Int) { this.titleRes = titleRes }

    fun setTitle(title: CharSequence?) { this.title = title }

    fun setHint(hint: CharSequence?) { this.hint = hint }

    fun setPositiveButton(textRes: Int) { positiveButtonRes = textRes }

    fun setNegativeButton(textRes: Int) { negativeButtonRes = textRes }

    /** [inputType] holds flags only; the text class is added to them. */
    fun setInputType(inputType: Int) { this.inputType = InputType.TYPE_CLASS_TEXT or inputType }

    fun setMaxLength(maxLength: Int) { this.maxLength = maxLength }

    fun setMaxLines(maxLines: Int) { this.maxLines = maxLines }

    fun setCharacterCounterEnabled(enabled: Boolean) { counterEnabled = enabled }

    fun setInitialText(text: CharSequence?) { initialText = text }

    fun setListener(listener: DialogItemClickListener?) { this.listener = listener }

    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val field = ValidatedEditText(context, validators).apply {
            inputType = this@EditTextDialogFragment.inputType
            maxLines = this@EditTextDialogFragment.maxLines
            // The length filter stops typing and pasting beyond maxLength characters.
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
            setText(initialText)
        }
        editText = field
        val layout = TextInputLayout(context).apply {
            isCounterEnabled = counterEnabled
            if (maxLength > 0) counterMaxLength = maxLength
            hint = this@EditTextDialogFragment.hint
            addView(field)
        }
        val builder = MaterialAlertDialogBuilder(context).setView(layout)
        if (titleRes != 0) builder.setTitle(titleRes)
        // When both a title resource and a title text are set, the text wins because it is applied
        // last.
        title?.let { builder.setTitle(it) }
        // No handler is given here; the real one is attached when the dialog shows.
        if (positiveButtonRes != 0) builder.setPositiveButton(positiveButtonRes, null)
        // A negative tap reports to the listener, and then the dialog closes as usual.
        if (negativeButtonRes != 0) builder.setNegativeButton(negativeButtonRes) { _, _ -> listener?.onNegativeClick(this) }
        val dialog = builder.create()
        // The positive button is wired after the dialog shows, so that an invalid text keeps it open.
        dialog.setOnShowListener {
            // Setting the button's own click listener replaces the default one that would dismiss,
            // so only the listener closes the dialog. No positive button means getButton returns
            // null and nothing is wired.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { listener?.onPositiveClick(this) }
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The listener is told after the fragment's own handling.
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    /** The dialog's field: valid when every validator accepts its text. */
    class ValidatedEditText(context: Context, private val validators: List<TextValidator>) : FLEditText(context) {
        /**
         * The text is passed with a blank flag. For example, "  " is passed with true. With no
         * validators, all() returns true.
         */
        fun isValid(): Boolean {
            val value = text?.toString().orEmpty()
            return validators.all { it.isValid(value, value.isBlank()) }
        }
    }
}
