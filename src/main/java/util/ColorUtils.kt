package util

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat

object ColorUtils {

    /** A filter that paints a drawable in the colour resource [colorRes]. */
    @JvmStatic
    fun colorFilter(context: Context, colorRes: Int): ColorFilter =
        PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}
