/*
 * Shows search suggestions in a vertical list: a recent searches section read from shared
 * preferences, followed by a trending section taken once from FlipboardManager when the view is
 * built. Each section starts with a header row. loadSuggestions rebuilds the whole list; it runs
 * at construction and again on every SuggestionEvent from the search event bus. clearHistory
 * erases the saved recent searches and removes their rows, and a tap on an entry reports its text
 * and a source label to onItemClick.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import com.google.gson.reflect.TypeToken
import json.JsonUtils
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import util.bindTo
import flipboard.service.instance

class SuggestedSearchView(
        private val activity: FlipboardActivity,
        private val onItemClick: ((String, String) -> Unit)?
) {
    val recyclerView = RecyclerView(activity)
    private val adapter = SuggestedSearchAdapter()
    /**
     * Holds only the trending rows, header included. It is filled once in init, then kept as the
     * tail of every list and as the whole list after clearHistory.
     */
    private val items: MutableList<SuggestedSearchItem> = ArrayList()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Empty strings are dropped first, and the section, header included, is added only if any
        // trending entry remains.
        FlipboardManager.instance().trendingSearches
                .filter(String::isNotEmpty)
                .takeIf(List<String>::isNotEmpty)
                ?.let { trendingList ->
                    items += SuggestedSearchItem(activity.resources.getString(AppStrings.search_trending_title), true, SuggestedSearchItem.TYPE_TRENDING)
                    items += trendingList.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) }
                }
        loadSuggestions()
        SearchHelper.eventBus.events()
                .bindTo(recyclerView)
                .filter(this::isSuggestionEvent)
                .doOnNext(this::onSuggestionEvent)
                .subscribe()
    }

    private fun isSuggestionEvent(event: SearchHelper.SearchEvent): Boolean {
        return event is SearchHelper.SearchEvent.SuggestionEvent
    }

    private fun onSuggestionEvent(event: SearchHelper.SearchEvent) {
        loadSuggestions()
    }

    private fun loadSuggestions() {
        val thisList: MutableList<SuggestedSearchItem> = ArrayList()
        // Recent rows come from a JSON string array saved under recent_search_suggestions. A
        // missing or blank value, or a parse that gives null or an empty list, leaves out the
        // recent section entirely.
        FlipboardManager.instance.sharedPreferences.getString("recent_search_suggestions", null)
                ?.takeIf(String::isNotBlank)
                ?.let { json ->
                    JsonUtils.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type).orEmpty()
                            .takeIf(List<String>::isNotEmpty)
                            ?.let { savedList ->
                                thisList += SuggestedSearchItem(activity.resources.getString(AppStrings.search_recent_title), true, SuggestedSearchItem.TYPE_RECENT)
                                thisList += savedList.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) }
                            }
                }

        // Trending rows always follow the recent ones, which clearHistory relies on when it
        // removes rows from index 0.
        thisList += items

        adapter.items = thisList
        adapter.notifyDataSetChanged()
    }

    fun clearHistory() {
        // Writing an empty string makes the next loadSuggestions treat the history as blank and
        // skip the recent section.
        FlipboardManager.instance().sharedPreferences.edit()
                .putString("recent_search_suggestions", "")
                .apply()

        // Because recent rows lead the list, rows 0 to lastIndex are exactly the recent section. A
        // header plus three entries gives lastIndex 3 and removes four rows; with no recent rows,
        // lastIndex is -1 and nothing is removed.
        val lastIndex = adapter.items.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        adapter.items = items
        adapter.notifyItemRangeRemoved(0, lastIndex + 1)
        SearchHelper.trackEvent(null, null, "clear_search_history")
    }

    private inner class SuggestedSearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<SuggestedSearchItem> = emptyList()

        // Header rows use view type 0, regular entries 1
        override fun getItemViewType(position: Int): Int = if (!items[position].isHeaderTitle) {
            1
        } else {
            0
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            return if (type == 1)
                SuggestedItemHolder(parent)
            else
                SuggestedHeaderHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The holder class, chosen by view type, decides whether a row gets header or entry
            // binding.
            when (holder) {
                is SuggestedHeaderHolder -> holder.bindTitle(items[position].itemText)
                is SuggestedItemHolder -> holder.bind(items[position])
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        private inner class SuggestedItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds.suggested_search_item, parent, false)) {
            private val titleView = itemView.findViewById<TextView>(IdRes.suggested_item_text_view)
            /**
             * Stays null until bind runs, so a tap on an unbound row does nothing.
             */
            private var searchType: String? = null

            init {
                itemView.setOnClickListener(this::handleClick)
            }

            private fun handleClick(v: View) {
                searchType?.let {
                    onItemClick?.invoke(titleView.text.toString(), it)
                }
            }

            fun bind(item: SuggestedSearchItem) {
                titleView.text = item.itemText
                // Any type other than TYPE_RECENT, trending included, is reported as
                // trending_search.
                searchType = when (item.type) {
                    SuggestedSearchItem.TYPE_RECENT -> "recent_search"
                    else -> "trending_search"
                }
            }
        }

        private inner class SuggestedHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds.suggested_search_header, parent, false)) {
            private val titleView = itemView.findViewById<TextView>(IdRes.suggested_header_title_text)
            private val clearView = itemView.findViewById<TextView>(IdRes.suggested_header_clear_text)

            init {
                clearView.setOnClickListener(this::handleClearClick)
            }

            private fun handleClearClick(v: View) {
                clearHistory()
            }

            fun bindTitle(text: String) {
                titleView.text = text
                // The clear control shows only on the header whose text equals the recent title,
                // which is the header of the recent section.
                clearView.visibility = if (text == activity.resources.getString(AppStrings.search_recent_title)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}
