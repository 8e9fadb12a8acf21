/*
 * Tints drawables with colours read from the theme.
 */
package bg

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import util.getAttrColor

object TintHelper {
    /** Tints [drawable] with the colour the theme gives [attr]. */
    @JvmStatic
    fun tint(context: Context, drawable: Drawable, attr: Int) {
        // mutate() gives the drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(drawable.mutate(), context.getAttrColor(attr))
    }
}
