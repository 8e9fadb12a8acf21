package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** The app's search field. */
open class FLSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLEditText(context, attrs)
