package ui

import android.view.View
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity

/** The activity that shows this view. */
fun View.findActivity(): FlipboardActivity = ViewContextUtils.findActivity(this)
