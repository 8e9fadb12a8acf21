/*
 * Makes exactly maxTopicsPerRow tag views up front and lays them out left to right, each sized to
 * its content with the same margin on every side.
 */
package topics

import android.content.Context
import android.widget.LinearLayout
import flipboard.gui.TopicTagView

/** A row of up to [maxTopicsPerRow] topic tags side by side. */
class TopicTagRowView(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {
    val topicTagViews: List<TopicTagView> = List(maxTopicsPerRow) { TopicTagView(context) }

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // 4 dp in pixels, truncated: at density 2.625 that gives 10 px.
        val gap = (4 * resources.displayMetrics.density).toInt()
        topicTagViews.forEach { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { setMargins(gap, gap, gap, gap) }) }
    }
}
