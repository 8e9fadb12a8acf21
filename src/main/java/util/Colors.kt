package util

import android.content.Context

/** The colour resource [colorId] in the theme of [context]. */
fun getColorCompat(context: Context, colorId: Int): Int = context.getColorCompat(colorId)

/** The colour the theme of [context] gives the attribute [attr]. */
fun getAttrColor(context: Context, attr: Int): Int = context.getAttrColor(attr)

/** The colour the theme of this context gives the attribute [attr]. */
fun Context.getColorRes(attr: Int): Int = getAttrColor(attr)

/** The colour resource [colorId] in this context's theme. */
fun Context.resolveColor(colorId: Int): Int = getColorCompat(colorId)

/** [getAttrColor], under the name the section header gives it. */
fun Context.getColorFromAttr(attr: Int): Int = getAttrColor(attr)
