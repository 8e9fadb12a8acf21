/*
 * A text view styled as a selectable tag from its resources, with fixed padding, that can shrink
 * while pressed.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import app.res.R

/**
 * A topic's title shown as a tag that can be selected: its background and text colour follow the
 * selected state, and with touch scaling enabled it shrinks a little while pressed.
 */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    private var touchScalingEnabled = false

    init {
        setBackgroundResource(R.drawable.topic_tag_background)
        setTextColor(context.getColorStateList(R.color.topic_tag_text))
        val density = resources.displayMetrics.density
        // This is 16 by 8 density-independent pixels: at density 2, that is 32 px at the sides and
        // 16 px above and below.
        setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
    }

    fun setTopicText(topicText: String?) {
        text = topicText
    }

    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (touchScalingEnabled) {
            // Pressing sets the scale to 0.95 and releasing restores 1. With scaling off, the
            // scale is left as it is.
            val scale = if (pressed) PRESSED_SCALE else 1f
            scaleX = scale
            scaleY = scale
        }
    }

    private companion object {
        const val PRESSED_SCALE = 0.95f
    }
}
