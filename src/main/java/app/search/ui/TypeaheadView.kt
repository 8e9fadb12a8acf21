/*
 * Shows typeahead suggestions for the current query in a vertical list, refreshed from
 * TypeaheadEvents on the search event bus, which are handled on the main thread. Each event
 * replaces the whole list with the query itself followed by the returned result titles. A tap on
 * any row reports its text, with the label typeahead_search, to onItemClick.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindItemView as bind
import flipboard.model.SearchResultItem
import app.res.ColorRes
import app.res.IdRes
import app.res.ResourceIds
import util.bindTo
import util.ColorUtils
import util.observeOnMain

class TypeaheadView(activity: FlipboardActivity, private val onItemClick: ((String, String) -> Unit)?) {
    val recyclerView = RecyclerView(activity)
    private val adapter = TypeaheadAdapter()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        SearchHelper.eventBus.events()
                .bindTo(recyclerView)
                .observeOnMain()
                .doOnNext(this::handleEvent)
                .subscribe()
    }

    private fun handleEvent(event: SearchHelper.SearchEvent) {
        if (event is SearchHelper.SearchEvent.TypeaheadEvent) {
            showResults(event.results, event.query)
        }
    }

    private fun showResults(results: List<SearchResultItem>, query: String) {
        // The query is always the first row, so the list is never empty after an event.
        val items: MutableList<SearchTitleListItem> = mutableListOf(SearchTitleListItem(query))
        val filteredIds = results
                .filter { it.title?.lowercase() != query.lowercase() }
        val filteredItems = filteredIds.map { SearchTitleListItem(it.title.orEmpty()) }
        items += filteredItems

        adapter.items = items
        adapter.notifyDataSetChanged()
    }


    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadItemHolder>() {
        var items: List<SearchTitleListItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): TypeaheadItemHolder {
            return TypeaheadItemHolder(parent)
        }

        override fun onBindViewHolder(holder: TypeaheadItemHolder, position: Int) {
            holder.bindTitle(items[position].title)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class TypeaheadItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds.typeahead_item, parent, false)) {
            val itemTextView: TextView by bind(IdRes.typeahead_item_text)
            val imageView: ImageView by bind(IdRes.typeahead_item_image)

            init {
                // The icon tint is applied once per holder, not on each bind.
                val primaryColor = ColorUtils.getColor(itemView.context, ColorRes.search_icon_tint)
                imageView.colorFilter = ColorUtils.colorFilter(primaryColor)
                itemView.setOnClickListener(this::handleClick)
            }

            private fun handleClick(v: View) {
                // Reports the text currently shown, which on the first row is the query itself.
                onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
            }

            fun bindTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
