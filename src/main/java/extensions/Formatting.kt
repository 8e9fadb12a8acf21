package extensions

import android.content.Context
import androidx.core.content.ContextCompat
import util.StringFormatter

/** The colour [colorRes] names. */
fun color(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

/** [format] filled with a count as the server shows it; nothing without a count. */
fun formatCount(format: String, value: String?): String? = value?.let { StringFormatter.format(format, it) }

/** The colour the theme gives the attribute [attr]. */
fun getColor(context: Context, attr: Int): Int = util.ObservableUtils.resolveColor(context, attr)
