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
        topicTagViews.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }
}
