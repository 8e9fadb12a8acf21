package flipboard.gui

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The pull-down that refreshes the flip page it holds. */
class PullToRefreshView(context: Context) : SwipeRefreshLayout(context)
