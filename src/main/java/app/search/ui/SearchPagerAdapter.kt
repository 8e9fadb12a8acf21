/*
 * Supplies the pages of a search results pager, one vertical RecyclerView per category tab, in a
 * tab layout fixed once from the story search config. Callers fill per-tab result lists through
 * getTabItems, and instantiateItem hands a tab's list to its page's SearchResultsAdapter, which
 * getAdapterAt exposes while the page is alive. Destroyed pages return to a ViewPool and are
 * reused with the adapter they were built with.
 */
package app.search.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.service.AppConfig
import app.res.AppStrings
import util.ViewPool

class SearchPagerAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {
    companion object {
        // Without story search the story tab is dropped and the following tabs move up by one
        private val enableStorySearch = AppConfig.getConfig().enableStorySearch
        /**
         * These values are computed once, when the class is first used. With story search on, the
         * positions are top 0, story 1, topic 2, magazine 3, profile 4 and social 5, with a count
         * of 6. With it off, story is -1, which no page matches, the rest shift to 1 to 4, and the
         * count is 5.
         */
        private val basePosition = if (enableStorySearch) 0 else -1
        private val storyPosition = if (enableStorySearch) basePosition + 1 else -1
        private val topicPosition = basePosition + 2
        private val magazinePosition = basePosition + 3
        private val profilePosition = basePosition + 4
        private val socialPosition = basePosition + 5
        private val pageCount = basePosition + 6
    }

    /**
     * Holds one result list per page, each starting empty. A page reads its entry only when it is
     * instantiated, so replacing an entry later reaches a visible page only through getAdapterAt.
     */
    private val tabItems = MutableList(pageCount) { emptyList<SearchListItem>() }
    private var viewPool = ViewPool<Class<*>>(1, 3)
    private val adapters = HashMap<Int, SearchResultsAdapter>()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        adapters.remove(position)
        viewPool.put(RecyclerView::class.java, obj)
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Position 0, the top tab, and any unmatched position get the top title.
        val titleId = when (position) {
            storyPosition -> AppStrings.search_tab_stories
            topicPosition -> AppStrings.search_tab_topics
            magazinePosition -> AppStrings.search_tab_magazines
            profilePosition -> AppStrings.search_tab_profiles
            socialPosition -> AppStrings.search_tab_social
            else -> AppStrings.search_tab_top
        }
        return activity.resources.getString(titleId).uppercase()
    }

    fun tabNameAt(position: Int): String? {
        return when (position) {
            storyPosition -> "story"
            topicPosition -> "topic"
            magazinePosition -> "magazine"
            profilePosition -> "profile"
            socialPosition -> "social"
            else -> null
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var recyclerView: RecyclerView? = viewPool.get(RecyclerView::class.java, RecyclerView::class.java)
        // Only newly created views need a layout manager and adapter, because pooled ones keep
        // those they were built with.
        if (recyclerView == null) {
            recyclerView = RecyclerView(activity)
            recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            recyclerView.adapter = SearchResultsAdapter(
                    seeMoreSearch,
                    seeMoreNavigate,
                    seeMoreSocial,
                    onItemClickedInTab,
                    onSocialMoreItemClicked,
                    reachEndOfList
            )
        }

        val resultsAdapter = recyclerView.adapter as SearchResultsAdapter
        resultsAdapter.setItems(tabItems[position])
        // A pooled view may still hold the scroll offset of its last tab.
        recyclerView.scrollToPosition(0)

        adapters[position] = resultsAdapter
        container.addView(recyclerView)
        return recyclerView
    }

    /**
     * Gives -1 for unknown names, and also for "story" when story search is off.
     */
    fun positionForCategory(category: String): Int {
        return when (category) {
            "story" -> storyPosition
            "topic" -> topicPosition
            "magazine" -> magazinePosition
            "profile" -> profilePosition
            "social" -> socialPosition
            else -> -1
        }
    }

    fun getAdapterAt(tabPosition: Int): SearchResultsAdapter? {
        return adapters[tabPosition]
    }

    fun getTabItems(): MutableList<List<SearchListItem>> {
        return tabItems
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
