/*
 * Fills a preference screen with entries that open sample dialogs in many layouts, so their look
 * can be checked by hand. onCreatePreferences first adds one entry for a validated text-input
 * dialog. It then calls addDialogSamples five times. Each call adds nine categories through
 * addDialogCategory, and each category holds seven entries, one per button combination, so there
 * are 315 sample entries in all. Every sample click goes through showDialog, which builds either a
 * ListDialogFragment or a MaterialAlertDialogBuilder dialog depending on its showDialogFragment
 * flag.
 */
package app.settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.res.AppStrings
import dialogs.DialogItemClickListener
import dialogs.EditTextDialogFragment
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import util.AppBundleUtils
import validation.TextValidator

/**
 * Preference screen for testing dialogs.
 */
class DialogTestSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Sets up the input field of an EditTextDialogFragment: a 140-character limit, a visible
     * counter, a hint, and DialogTextFilter as a validator. showEditDialog then adds the title,
     * the buttons and the listener that enforces validation, and shows the dialog.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val builder = EditTextDialogFragment()
        // No suggestions, multi-line, capitalized words
        builder.setInputType(663552)
        builder.setMaxLength(140)
        builder.setCharacterCounterEnabled(true)
        builder.setHint("This is a test")
        builder.validators.add(DialogTextFilter())
        showEditDialog(builder, activity)
    }

    /**
     * Validator for the test dialog. Text passes only when the field is not empty and holds fewer
     * than 140 characters. For example, a 139-character entry passes and an empty one fails.
     */
    private class DialogTextFilter : TextValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length < 140
        }
    }

    /**
     * Shows one sample dialog, and each null argument leaves that part out. For example, a call
     * with only labelPositive set gives a dialog with a single button. When showDialogFragment is
     * true, a ListDialogFragment is shown through the parent fragment manager; otherwise a
     * MaterialAlertDialogBuilder dialog is built and shown directly.
     */
    private fun showDialog(context: Context, showDialogFragment: Boolean, title: String?, message: String?, labelPositive: String?,
                           labelNegative: String?, labelNeutral: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        if (showDialogFragment) {
            val dialog = ListDialogFragment()
            if (title != null) {
                dialog.setTitle(title)
            }
            if (message != null) {
                dialog.setMessage(message)
            }
            if (labelPositive != null) {
                dialog.setPositiveButton(labelPositive)
            }
            if (labelNegative != null) {
                dialog.setNegativeButton(labelNegative)
            }
            if (labelNeutral != null) {
                dialog.setNeutralButtonText(labelNeutral)
            }
            if (singleChoices != null) {
                // The first choice, index 0, starts selected.
                dialog.setSingleChoiceItems(singleChoices, 0)
            }
            // The fragment is shown with no tag.
            dialog.show(parentFragmentManager, null)
        } else {
            val ad = MaterialAlertDialogBuilder(context)
            if (title != null) {
                ad.setTitle(title)
            }
            if (message != null) {
                ad.setMessage(message)
            }
            if (labelPositive != null) {
                // A null listener still lets the button close the dialog, because AlertDialog
                // dismisses itself after any button click.
                ad.setPositiveButton(labelPositive, null)
            }
            if (labelNegative != null) {
                ad.setNegativeButton(labelNegative, null)
            }
            if (labelNeutral != null) {
                ad.setNeutralButton(labelNeutral, null)
            }
            if (singleChoices != null) {
                // The listener is empty, so picking a choice changes only the on-screen selection.
                ad.setSingleChoiceItems(singleChoices, 0) { _: DialogInterface, _: Int -> }
            }
            if (multipleChoices != null) {
                // One false flag per choice, so the dialog opens with nothing checked. With three
                // choices this gives [false, false, false].
                val checkItems = MutableList(multipleChoices.size) { _ -> false }.toBooleanArray()

                ad.setMultiChoiceItems(multipleChoices, checkItems) { _: DialogInterface, _: Int, _: Boolean -> }
            }
            ad.show()
        }
    }

    /**
     * Finishes and shows the edit-text dialog under the tag edit_dialog. Because it is not
     * cancelable, back presses and outside touches do not close it, so only its two buttons,
     * handled by DialogActionListener, can end it.
     */
    private fun showEditDialog(builder: EditTextDialogFragment, activity: FlipboardActivity) {
        builder.setTitle("This is a test")
        builder.isCancelable = false
        builder.setPositiveButton(AppStrings.ok_button)
        builder.setNegativeButton(AppStrings.cancel_button)
        // The listener keeps a reference to this same fragment so it can read the fragment's edit
        // text on a positive click.
        builder.setListener(DialogActionListener(builder, activity))
        builder.show(activity, "edit_dialog")
    }

    /**
     * Handles the edit-text dialog's buttons. Positive closes it only when the input passes
     * validation, negative always closes it, and any dismissal hides the soft keyboard for the
     * activity.
     */
    private class DialogActionListener(private val builder: EditTextDialogFragment, private val activity: FlipboardActivity) : DialogItemClickListener() {

        override fun onPositiveClick(dialog: DialogFragment) {
            val item = builder.editText
            // When editText is null, the click does nothing and the dialog stays open.
            if (item != null) {
                if (item.isValid()) {
                    dialog.dismiss()
                } else {
                    // Invalid input leaves the dialog open and shakes the field to show the input
                    // was rejected.
                    AppBundleUtils.createShakeAnimator(item).start()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }

        /**
         * Runs on every dismissal, whichever button caused it, so the keyboard opened for typing
         * gets closed.
         */
        override fun onDismiss(dialog: DialogFragment) {
            AppBundleUtils.hideKeyboard(activity)
        }
    }

    /**
     * Adds nine categories, one for each mix of a short, long or absent title with a short, long
     * or absent message. titleSuffix is appended to each category title so the five calls from
     * onCreatePreferences can be told apart. The choice arrays and the flag are passed through
     * unchanged to every category.
     */
    private fun addDialogSamples(context: Context, screen: PreferenceScreen, titleSuffix: String,
                                 singleChoices: Array<String>?, multipleChoices: Array<String>?, showDialogFragment: Boolean) {
        addDialogCategory(context, screen, "Dialog with short title and no message: " + titleSuffix, showDialogFragment, "This title is short", null, singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with short title and short message: " + titleSuffix, showDialogFragment, "This title is short", "This message is short", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with short title and long message: " + titleSuffix, showDialogFragment, "This title is short",
                "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with no title and short message: " + titleSuffix, showDialogFragment, null, "This message is short", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with no title and long message: " + titleSuffix, showDialogFragment, null,
                "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with no title and no message: " + titleSuffix, showDialogFragment, null, null, singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with long title and short message: " + titleSuffix, showDialogFragment,
                "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with long title and long message: " + titleSuffix, showDialogFragment,
                "This title is long, it's for sure longer than the short title. Including this count", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogCategory(context, screen, "Dialog with long title and no message: " + titleSuffix, showDialogFragment,
                "This title is long, it's for sure longer than the short title. Including this count", null, singleChoices, multipleChoices)
    }

    /**
     * Adds one titled category with seven entries, covering every non-empty mix of positive,
     * negative and neutral buttons. Each entry's click calls showDialog with the same title,
     * message, choices and flag; only the non-null button labels differ. Each returns true to mark
     * the click handled.
     */
    private fun addDialogCategory(context: Context, screen: PreferenceScreen, title: String,
                                  showDialogFragment: Boolean, dialogTitle: String?, dialogMessage: String?,
                                  singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        val category = PreferenceCategory(context)
        category.setTitle(title)
        category.setIconSpaceReserved(false)
        // The category joins the screen before its entries are added, so it is already attached to
        // the preference manager when they arrive.
        screen.addPreference(category)

        var pref = Preference(context)
        pref.setTitle("Dialog with positive button")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, "Positive", null, null, singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with negative button")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, null, "Negative", null, singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with Neutral button")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, null, null, "Neutral", singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with positive and negative")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, "Positive", "Negative", null, singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with positive and neutral")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, "Positive", null, "Neutral", singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with Negative and neutral")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, null, "Negative", "Neutral", singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle("Dialog with three buttons")
        pref.setOnPreferenceClickListener {
            showDialog(context, showDialogFragment, dialogTitle, dialogMessage, "Positive", "Negative", "Neutral", singleChoices, multipleChoices)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)
    }

    /**
     * The shared preferences file name is set before the screen is created. The whole screen is
     * then built and assigned to preferenceScreen only at the end.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        var category = PreferenceCategory(context)
        category.setTitle("Test validate edit text")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        var pref = Preference(context)
        pref.setTitle("Dialog with edit text")
        pref.setOnPreferenceClickListener {
            // The cast throws if the host activity is not a FlipboardActivity.
            showEditTextDialog(activity as FlipboardActivity)
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)
        // These three sets use the builder-based dialogs: no choices, single choice, then multiple
        // choice.
        addDialogSamples(context, screen, "No choices", null, null, false)
        addDialogSamples(context, screen, "Single choice", sampleChoices(), null, false)
        addDialogSamples(context, screen, "Multiple choice", null, sampleChoices(), false)

        // These two sets take the ListDialogFragment branch of showDialog.
        addDialogSamples(context, screen, "Dialog fragment with no choices", null, null, true)
        addDialogSamples(context, screen, "Dialog fragment with single choices", sampleChoices(), null, true)

        preferenceScreen = screen
    }

    /**
     * Builds a new three-entry array on each call, so each set of samples gets its own array.
     */
    private fun sampleChoices() = arrayOf("First choice", "Second choice", "Third choice")
}
