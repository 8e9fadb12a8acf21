/*
 * Keeps three views in one frame: suggestions, typeahead and tabbed results. showOnly leaves
 * exactly one of them visible. Each text change goes to onQueryChanged, which starts a delayed
 * typeahead request and posts its results on SearchHelper's event bus rather than to a view here.
 * A submit, a tapped suggestion or a launch query goes to search, which cancels pending requests,
 * shows loading rows, then fills the tabs by category and follows the first story result in
 * loadStories. Every subscription is held as a Disposable and disposed in onDestroy.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import app.res.R
import app.search.ui.EmptyItem
import app.search.ui.HeaderItem
import app.search.ui.LoadingItem
import app.search.ui.SearchHelper
import app.search.ui.SearchPagerAdapter
import app.search.ui.StoryItem
import app.search.ui.SuggestedSearchView
import app.search.ui.TypeaheadView
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.disposables.Disposable
import util.observeOnMain
import util.subscribeOnIo
import java.util.concurrent.TimeUnit

/**
 * The search screen: recent and trending searches while the field is empty, the server's
 * suggestions while typing, and on submit its results in tabs by kind. A tapped result opens its
 * section.
 */
class SearchPhoneActivity : FlipboardActivity() {
    private val searchField by lazy { findViewById<FLSearchEditText>(R.id.search_field) }
    private val content by lazy { findViewById<FrameLayout>(R.id.search_content) }
    private val resultsView by lazy { findViewById<View>(R.id.search_results) }
    private val pager by lazy { findViewById<ViewPager>(R.id.search_pager) }
    private lateinit var suggestedSearchView: SuggestedSearchView
    private lateinit var typeaheadView: TypeaheadView
    private lateinit var pagerAdapter: SearchPagerAdapter
    /**
     * Used as the nav source when a result is opened; "search" is used when it is absent.
     */
    private var navFrom: String? = null
    /**
     * Replaced on every text change, so only the latest query's typeahead can post.
     */
    private var typeahead: Disposable? = null
    private var searchRequest: Disposable? = null
    /**
     * Read by reachEndOfList to page the story tab. It is null when no story feed is being
     * followed.
     */
    private var storySection: Section? = null
    private var stories: Disposable? = null

    override fun getScreenName() = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_phone_activity)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        // Both views call search, so tapping a suggestion runs a full search.
        suggestedSearchView = SuggestedSearchView(this, ::search)
        typeaheadView = TypeaheadView(this, ::search)
        pagerAdapter = SearchPagerAdapter(
            this,
            seeMoreSearch = { query, _, _ -> search(query, "see_more") },
            seeMoreNavigate = { url -> SectionLinkOpener.fromRemoteId(url).open(this, "search") },
            seeMoreSocial = { _, _ -> },
            onItemClickedInTab = { _, item -> openResult(item) },
            onSocialMoreItemClicked = { url -> SectionLinkOpener.fromRemoteId(url).open(this, "search") },
            reachEndOfList = { storySection?.takeIf { it.hasMoreItems() && !it.isUpdating }?.let { FeedUpdater.loadMoreSection(it, false) } }
        )
        pager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.search_tabs).setupWithViewPager(pager)
        content.addView(suggestedSearchView.recyclerView, 0)
        content.addView(typeaheadView.recyclerView, 1)
        // The screen opens on the suggestions.
        showOnly(suggestedSearchView.recyclerView)

        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change, including a programmatic setText, goes through here with the text
            // trimmed.
            override fun afterTextChanged(s: Editable) = onQueryChanged(s.toString().trim())
        })
        searchField.setOnEditorActionListener { v, actionId, event ->
            val submitted = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            // Submits on the search IME action or the Enter key. Returning false leaves other
            // actions to the default handling.
            if (submitted) search(v.text.toString().trim(), "search_field")
            submitted
        }
        // setText fires the text watcher, which starts a typeahead request. search then disposes
        // it, so only the full search runs.
        intent.getStringExtra(EXTRA_QUERY)?.let { searchField.setText(it); search(it, "launch") }
    }

    /** An empty field shows the suggestions; text asks the server for typeahead results. */
    private fun onQueryChanged(query: String) {
        // Cancelling first drops the previous query. Because of the 300 ms delaySubscription,
        // typing "cat" with less than 300 ms between keys sends only "cat".
        typeahead?.dispose()
        if (query.isEmpty()) {
            showOnly(suggestedSearchView.recyclerView)
            return
        }
        showOnly(typeaheadView.recyclerView)
        // Errors end the stream quietly through onErrorResumeNext(empty). The categories are
        // flattened into one list of result items before being posted.
        typeahead = FlipboardManager.instance.searchClient.search(query, "")
            .delaySubscription(300, TimeUnit.MILLISECONDS)
            .subscribeOnIo()
            .map { categories -> categories.flatMap { it.searchResultItems.orEmpty() } }
            .doOnNext { SearchHelper.eventBus.post(SearchHelper.SearchEvent.TypeaheadEvent(query, it)) }
            .onErrorResumeNext(io.reactivex.Observable.empty())
            .subscribe()
    }

    /** Runs [query] on the server, remembers it, and shows the results by kind. */
    fun search(query: String, searchType: String) {
        // Blank queries are ignored and leave the current view as it is.
        if (query.isBlank()) return
        typeahead?.dispose()
        searchRequest?.dispose()
        // Putting the query into the field fires the text watcher, which starts a typeahead and
        // shows that view. Disposing it here and calling showOnly below undoes both.
        if (searchField.text.toString().trim() != query) {
            searchField.setText(query)
            typeahead?.dispose()
        }
        // The query is saved before the request, so it is remembered even if the request fails.
        SearchHelper.saveRecentSearch(query)
        SearchHelper.trackEvent(query, searchType, "search")
        showOnly(resultsView)
        // Every tab shows a loading row until the response arrives.
        showTabs(List(pagerAdapter.count) { listOf(LoadingItem) })
        // On error, the tabs are built from an empty category list, so the loading rows are always
        // replaced.
        searchRequest = FlipboardManager.instance.searchClient.search(query, "")
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ categories ->
                showTabs(SearchHelper.buildTabItems(pagerAdapter, categories))
                // Only the first story result across all categories is followed. If there is none,
                // loadStories just clears the story state.
                loadStories(categories.flatMap { it.searchResultItems.orEmpty() }.firstOrNull { it.feedType == SearchHelper.FEED_TYPE_STORY })
            }, { showTabs(SearchHelper.buildTabItems(pagerAdapter, emptyList())) })
    }

    /** The story tab shows the posts of the feed that [result] names, a page at a time: its end asks for the next ([reachEndOfList]). */
    private fun loadStories(result: SearchResultItem?) {
        // Drops the previous story subscription and section, so that old events cannot add to the
        // new tab.
        stories?.dispose()
        storySection = null
        val position = pagerAdapter.positionForCategory(SearchHelper.FEED_TYPE_STORY)
        val remoteId = result?.remoteid?.toString()
        // With no story tab or no remote id, this returns with storySection null, so
        // reachEndOfList does nothing.
        if (position < 0 || remoteId == null) return
        val section = FlipboardManager.instance.user.findSection(remoteId, SearchHelper.FEED_TYPE_STORY, result.title, null, null, false)
        storySection = section
        showTab(position, listOf(LoadingItem))
        // Collects posts between fetches. It is cleared after each FetchEnded, so every fetch
        // delivers only its own page.
        val page = mutableListOf<StoryItem>()
        // The subscription comes before refreshSection, so no event of that fetch is missed.
        stories = section.itemEventBus.events().observeOnMain().subscribe { event ->
            when (event) {
                is Section.SectionEvent.Item -> (event.item.toValidItem() as? PostItem<FeedItem>)?.let { page += StoryItem(it, section) }
                is Section.SectionEvent.FetchEnded -> {
                    if (event.isLoadMore) {
                        // A load-more page is appended to the live adapter if that page exists.
                        // Otherwise it is concatenated onto the stored tab items.
                        pagerAdapter.getTabItems()[position] = pagerAdapter.getAdapterAt(position)?.appendItems(page.toList()) ?: pagerAdapter.getTabItems()[position] + page
                    } else {
                        // The first fetch replaces the loading row. An empty fetch shows EmptyItem
                        // instead.
                        showTab(position, page.toList().ifEmpty { listOf(EmptyItem) })
                        // the top tab leads with the first stories, before the other kinds
                        val others = pagerAdapter.getTabItems()[0].filter { it !== EmptyItem }.map { if (it is HeaderItem) HeaderItem(it.title, true) else it }
                        // For example, a first page of 5 posts puts a header with the story tab's
                        // title at the top of tab 0, then the first 3 posts, then tab 0's previous
                        // rows.
                        if (page.isNotEmpty()) showTab(0, listOf(HeaderItem(pagerAdapter.getPageTitle(position).toString(), false)) + page.take(TOP_STORIES) + others)
                    }
                    page.clear()
                }
                else -> {}
            }
        }
        // Starts the fetch whose events the subscription above collects.
        FeedUpdater.refreshSection(section, false, false)
    }

    private fun showTabs(tabs: List<List<app.search.ui.SearchListItem>>) {
        tabs.forEachIndexed(::showTab)
    }

    private fun showTab(position: Int, items: List<app.search.ui.SearchListItem>) {
        // The items are stored even when the page's adapter has not been created yet (getAdapterAt
        // gives null). The live adapter is updated only if it exists.
        pagerAdapter.getTabItems()[position] = items
        pagerAdapter.getAdapterAt(position)?.setItems(items)
    }

    private fun openResult(item: SearchResultItem) {
        // Results without a remote id do nothing when tapped.
        val remoteId = item.remoteid?.toString() ?: return
        SectionLinkOpener.fromRemoteId(remoteId).open(this, navFrom ?: "search")
    }

    private fun showOnly(view: View) {
        for (child in listOf(suggestedSearchView.recyclerView, typeaheadView.recyclerView, resultsView)) {
            // The hidden views are GONE, so they take no space in the frame.
            child.visibility = if (child === view) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroy() {
        typeahead?.dispose()
        searchRequest?.dispose()
        stories?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_QUERY = "extra_query"
        /**
         * How many stories are copied into the top tab.
         */
        private const val TOP_STORIES = 3

        /** Opens the search screen from [activity]; [query], when given, is searched at once. */
        @JvmStatic
        fun launch(activity: Activity, query: String?, navFrom: String? = null) {
            activity.startActivity(Intent(activity, SearchPhoneActivity::class.java)
                .putExtra(EXTRA_QUERY, query)
                .putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}
