/*
 * Helpers for item action buttons: the view's activity, and updateState, which gives a button its
 * unchecked and checked colours and then sets its checked flag.
 */
package helpers

import android.view.View
import app.ads.ViewContextUtils
import app.res.ColorRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import util.getColorCompat

/** The activity this view is shown in. */
fun View.getActivity(): FlipboardActivity = ViewContextUtils.getActivity(this)

/** Colours an action button for a light or an inverted (dark) background; a checked one (a liked item) shows the accent. */
fun updateState(button: FLChameleonImageView, inverted: Boolean, checked: Boolean) {
    val context = button.context
    // The checked colour is the accent in both modes; only the default colour changes with
    // inverted.
    button.setDefaultAndCheckedColor(
        context.getColorCompat(if (inverted) ColorRes.action_button_inverted else ColorRes.action_button),
        context.getColorCompat(ColorRes.accent)
    )
    button.isChecked = checked
}
