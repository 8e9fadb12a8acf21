/*
 * Item view helpers for text direction by language and for inverting a chameleon icon's colour
 * over images.
 */
package utils

import android.view.View
import flipboard.gui.FLChameleonImageView
import java.util.Locale

/** Right to left for the items written in a right-to-left language, left to right otherwise. */
fun getLayoutDirectionForLanguage(language: String?): Int =
    if (language != null && android.text.TextUtils.getLayoutDirectionFromLocale(Locale(language)) == View.LAYOUT_DIRECTION_RTL) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

/** White on an image ([on]), the theme's icon colour elsewhere; [addShadow] lays a shadow under the white icon. */
fun FLChameleonImageView.setChameleonInverted(on: Boolean, addShadow: Boolean) {
    // clearColors returns the icon to its usual colours when it is not over an image.
    if (on) setDefaultColor(android.graphics.Color.WHITE) else clearColors()
    // Elevation is given in pixels, so 2 is scaled by the density. For example, density 3 gives 6
    // px.
    if (on && addShadow) elevation = 2 * resources.displayMetrics.density else elevation = 0f
}
