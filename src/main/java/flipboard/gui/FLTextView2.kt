package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** The app's text view under the name its Java screens use. */
open class FLTextView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs)
