package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import util.ColorUtils

/** The avatar of an author with no picture: a round placeholder of the given size. */
object DefaultAvatar {
    fun create(context: Context, name: String?, size: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(ColorUtils.getColor(context, app.res.R.color.busy_indicator))
        setSize(size, size)
    }
}
