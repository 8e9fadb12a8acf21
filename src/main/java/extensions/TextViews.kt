/*
 * Makes the shared setTextOrGone helper a TextView extension, and adds bindText, which only
 * forwards to it.
 */
package extensions

import android.widget.TextView
import util.ObservableUtils

fun TextView.setTextOrGone(text: CharSequence?) = ObservableUtils.setTextOrGone(this, text)

/** [setTextOrGone], under the name the item views give it. */
fun TextView.bindText(text: CharSequence?) = setTextOrGone(text)
