package util

import android.widget.TextView

/** Shows [text], or hides the view when there is none ([ObservableUtils.setTextOrGone]). */
fun TextView.applyString(text: CharSequence?) = ObservableUtils.setTextOrGone(this, text)

/** [applyString], under the name the discovery module gives it. */
fun TextView.bindText(text: CharSequence?) = applyString(text)
