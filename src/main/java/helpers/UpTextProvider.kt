package helpers

import android.content.Context
import app.res.R

/** The text of the toolbar's up view, which leads from a single item to the app's home. */
object UpTextProvider {
    fun getUpText(context: Context): String = context.getString(R.string.toolbar_up_text)
}
