package extensions

import android.widget.TextView
import util.ObservableUtils

fun TextView.setTextOrGone(text: CharSequence?) = ObservableUtils.setTextOrGone(this, text)
