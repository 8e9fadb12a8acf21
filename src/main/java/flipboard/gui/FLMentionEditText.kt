/*
 * Keeps each mention as a span over its "@name" text that holds a user id, so getMentions can read
 * them back in order along with the service set in setupMentions. While the user types, a watcher
 * looks for an "@word" ending at the change, searches local and server users, and lists the
 * matches in a popup. Picking a user replaces the typed word with a marked mention.
 */
package flipboard.gui

import android.content.Context
import android.text.Spannable
import android.util.AttributeSet
import android.widget.ListPopupWindow
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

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

    /** Users offered for "@name" before the server's, as a thread's authors ([app.feed.items.ReplyInputController.searchAuthors]). */
    var localMentions: (String) -> Observable<SearchResultItem> = { Observable.empty() }
    private val suggestions by lazy { SearchListAdapter(context) }
    private val suggestionsPopup by lazy {
        ListPopupWindow(context).apply {
            anchorView = this@FLMentionEditText
            setAdapter(suggestions)
            setOnItemClickListener { _, _, position, _ -> pickMention(suggestions.getItem(position) as SearchResultItem) }
        }
    }
    private var typedMention: IntRange? = null
    private var lookup: Disposable? = null

    /** Mentions made in this field are of users of [service]: "@" and a name typed offers the users of that name to pick. */
    fun setupMentions(activity: android.app.Activity, service: String, section: flipboard.service.Section?) {
        mentionService = service
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = lookUpMention(s, start + count)
        })
    }

    /** Looks up the users named by the "@name" that ends where the text was changed ([end]), if one does. */
    private fun lookUpMention(text: CharSequence, end: Int) {
        // Any search still running is dropped, so its late result can't replace the newer one.
        lookup?.dispose()
        // Example: typing "o" after "hi @b" passes "hi @bo", which gives "@bo" at 3..5. The word
        // must follow the start or a blank and end at the change, so "a@bo" matches nothing.
        val typed = Regex("(?:^|\\s)(@\\w+)$").find(text.subSequence(0, end))?.groups?.get(1)
        typedMention = typed?.range
        if (typed == null) return suggestionsPopup.dismiss()
        val users = FlipboardManager.instance.flapClient.api.searchSections(typed.value.substring(1), null)
            .flatMapIterable { found -> found.searchResultCategories.orEmpty().flatMap { it.searchResultItems.orEmpty() } }
            .filter { it.feedType == SearchResultItem.FEED_TYPE_PROFILE }
        // Local users come first, so when the server returns the same id the local entry is kept;
        // entries without an id all count as one. The search runs on an IO thread and the list is
        // filled on the main thread.
        lookup = localMentions(typed.value).concatWith(users).distinct { it.userid.orEmpty() }.toList()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ found ->
                suggestions.clearItems()
                suggestions.addAllItems(found)
                // The popup opens only when there are results and the field is still attached. A
                // failed search just closes it.
                if (found.isEmpty() || !isAttachedToWindow) suggestionsPopup.dismiss() else suggestionsPopup.show()
            }, { suggestionsPopup.dismiss() })
    }

    /** The "@name" typed becomes a mention of the [user] picked. */
    private fun pickMention(user: SearchResultItem) {
        // This is read into a local first because the delete below fires the watcher, which looks
        // again and sets typedMention to null.
        val typed = typedMention ?: return
        suggestionsPopup.dismiss()
        editableText.delete(typed.first, typed.last + 1)
        setSelection(typed.first)
        insertMention(user.userid, user.title)
    }

    /** The mentions in the text, in order. */
    fun getMentions(): List<flipboard.model.MentionLink> {
        val text = editableText
        return text.getSpans(0, text.length, MentionSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            flipboard.model.MentionLink(it.userId, mentionService, text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString().removePrefix("@"))
        }
    }
}
