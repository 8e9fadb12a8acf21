/*
 * Extension helpers that find a view's activity and pass a child's activation on to the activity's
 * back-press state. onChildActivated sets that state, and onChildDeactivated restores it.
 */
package helpers

import android.view.View
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity

/**
 * The host of an item view with a list of its own: the activity that shows it. While the view is
 * active its list takes the user's gestures, and the activity's back handling waits.
 */
fun View.findHost(): FlipboardActivity = ViewContextUtils.findActivity(this)

fun FlipboardActivity.onChildActivated(agree: Boolean, isBacktrack: Boolean) = setBackPressedState(agree, isBacktrack)

fun FlipboardActivity.onChildDeactivated() = restoreBackState()
