package flipboard.gui

import android.content.Context
import android.text.Spannable
import android.util.AttributeSet

/** A text field that holds mentions of users, each shown as "@name" and marked with the user's id. */
open class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLEditText(context, attrs) {
    private class MentionSpan(val userId: String?)

    /** Inserts "@[name] " at the cursor, marked as a mention of [userId]. */
    fun insertMention(userId: String?, name: String?) {
        val text = editableText
        val start = selectionStart.coerceAtLeast(0)
        val mention = "@${name.orEmpty()}"
        text.insert(start, "$mention ")
        text.setSpan(MentionSpan(userId), start, start + mention.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSelection(start + mention.length + 1)
    }

    /** The text without the blanks around it. */
    fun getStrippedText(): String = text.toString().trim()

    /** Empties the field, its mentions included. */
    fun clear() {
        setText(null as CharSequence?)
    }

    // Read by the flip panel (mags)
    private var mentionService: String? = null

    /** Mentions made in this field are of users of [service]. */
    fun setupMentions(activity: android.app.Activity, service: String, section: flipboard.service.Section?) {
        mentionService = service
    }

    /** The mentions in the text, in order. */
    fun getMentions(): List<flipboard.model.MentionLink> {
        val text = editableText
        return text.getSpans(0, text.length, MentionSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            flipboard.model.MentionLink(it.userId, mentionService, text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString().removePrefix("@"))
        }
    }
}
