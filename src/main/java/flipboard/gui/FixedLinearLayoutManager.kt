package flipboard.gui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** The linear layout manager of the app's lists. */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout)
