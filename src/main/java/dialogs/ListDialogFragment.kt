/*
 * Lets callers set each text either as a string resource id or as plain text. onCreateDialog
 * resolves every stored value through text() and adds only the parts that were set. Every button
 * and item tap is forwarded to the listener with this fragment, and cancel and dismiss are
 * forwarded after the fragment's own handling.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * An alert dialog: a title, a message, up to three buttons and an optional single-choice list.
 * Texts may be given as string resources, which are read when the dialog is made.
 */
open class ListDialogFragment : DialogFragment() {
    /**
     * Each of these fields holds an Int resource id or a CharSequence. Null leaves that part out
     * of the dialog.
     */
    private var title: Any? = null
    private var message: Any? = null
    private var positiveButton: Any? = null
    private var negativeButton: Any? = null
    private var neutralButton: Any? = null
    private var items: Array<out CharSequence>? = null
    /**
     * -1 means no item starts checked.
     */
    private var checkedItem = -1
    private var listener: DialogItemClickListener? = null

    fun setTitle(titleRes: Int) { title = titleRes }

    fun setTitle(text: CharSequence?) { title = text }

    fun setMessage(messageRes: Int) { message = messageRes }

    fun setMessage(text: CharSequence?) { message = text }

    fun setPositiveButton(textRes: Int) { positiveButton = textRes }

    fun setPositiveButton(text: CharSequence?) { positiveButton = text }

    fun setNegativeButton(textRes: Int) { negativeButton = textRes }

    fun setNegativeButton(text: CharSequence?) { negativeButton = text }

    /**
     * The neutral button has only a text setter.
     */
    fun setNeutralButtonText(text: CharSequence?) { neutralButton = text }

    fun setSingleChoiceItems(items: Array<out CharSequence>, checkedItem: Int) {
        this.items = items
        this.checkedItem = checkedItem
    }

    fun setListener(listener: DialogItemClickListener?) { this.listener = listener }

    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        text(title)?.let { builder.setTitle(it) }
        text(message)?.let { builder.setMessage(it) }
        // AlertDialog buttons dismiss the dialog after their click handler runs.
        text(positiveButton)?.let { builder.setPositiveButton(it) { _, _ -> listener?.onPositiveClick(this) } }
        text(negativeButton)?.let { builder.setNegativeButton(it) { _, _ -> listener?.onNegativeClick(this) } }
        text(neutralButton)?.let { builder.setNeutralButton(it) { _, _ -> listener?.onNeutralClick(this) } }
        // A tapped item reports its index, but the dialog stays open.
        items?.let { builder.setSingleChoiceItems(it, checkedItem) { _, which -> listener?.onItemClick(this, which) } }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    /**
     * An Int is read with getText, which keeps any styling. Anything else is cast to CharSequence,
     * so only the setters' types may be stored.
     */
    private fun text(value: Any?): CharSequence? = if (value is Int) getText(value) else value as CharSequence?

    /** [onClick] runs when the positive button is tapped. */
    fun setPositiveButtonClickListener(onClick: (DialogFragment) -> Unit) {
        // Replaces any listener set earlier. Every callback except the positive one keeps its
        // no-op default.
        setListener(object : DialogItemClickListener() {
            override fun onPositiveClick(dialog: DialogFragment) = onClick(dialog)
        })
    }
}
