/*
 * Builds the view-history screen: a vertical container with a search bar above an empty-state
 * layout whose RecyclerView lists paged history rows. Search text goes through handleSearch into
 * searchFlow, and flatMapLatest turns each query into a fresh Pager cached in the model's
 * viewModelScope. The init block collects that stream into the adapter on the activity's lifecycle
 * scope. A load-state listener drives the refresh spinner and the empty state, and loadMore
 * reports the visible rows to the model's usage tracker.
 */
package app.history

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.ads.SectionActionHandler
import app.ads2.SectionScrollPresenter
import util.ActivityEvents as AppStateHelper
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.EmptyStateLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ViewHistoryPresenter(activity: FlipboardActivity, section: Section, model: CarouselModel, navFrom: String) :
    SectionScrollPresenter(section, model, navFrom) {
    private val items = ArrayList<ViewHistoryEntity>()
    private val database = ViewHistoryDatabase.instance
    private val searchView = SearchActionBar(activity)
    private val pageView = EmptyStateLayout(activity)
    private val pageWrapper = pageView.activePageRecyclerViewWrapper
    private val container = LinearLayout(activity)

    private val filterState = ViewHistoryEntityHolder()

    /**
     * snackbarAnchor is read here during construction. It returns container, so container must
     * stay declared above this field.
     */
    private val pagingHelper = SectionActionHandler(
        activity,
        null,
        section,
        null,
        model,
        null,
        snackbarAnchor,
        null,
        "layout",
        null
    )
    private val itemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL).apply {
        // Construction throws if the divider drawable can't be resolved.
        setDrawable(ViewContextUtils.getDrawable(activity, R.drawable.list_divider)!!)
    }
    override val layoutManager = LinearLayoutManager(activity)
    /**
     * searchModeToggled tracks on this instance. loadMore and onAppStateChanged look up the
     * model's tracker for the section instead.
     */
    private val feedState = SectionViewUsageTracker(true)
    private val adapter = ViewHistoryAdapter(pagingHelper, layoutManager, section)
    override val recyclerView = pageWrapper.recyclerView
    /**
     * This starts as an empty string while searchFlow starts as null. The first handleSearch(null)
     * maps null to the same empty string, so the flow keeps null and the first pager runs the
     * plain recent-items query.
     */
    private var searchQuery = ""
    private val searchFlow = MutableStateFlow<String?>(null)
    /**
     * A new search value cancels the previous pager's flow and starts a paging source built with
     * that value. A cleared search sends an empty string, not null, so the search query still
     * runs.
     */
    private val pagingData = searchFlow.flatMapLatest { search ->
        Pager(
            PagingConfig(
                pageSize = 10
            )
        ) { ViewHistoryPagingSource(database.getViewHistoryDao(), search) }.flow
    }.cachedIn(model.viewModelScope)

    private fun onClearClicked(it: View) {
        ViewHistoryHelper.showClearConfirmation(it.context, database) {
            pageView.emptyStateVisible = true
        }
    }

    private fun handleSearch(query: String?) {
        val newQuery = query ?: ""
        // Repeated identical text leaves the flow alone, so no new pager is built.
        if (newQuery != searchQuery) {
            searchQuery = newQuery
            searchFlow.value = newQuery
        }
    }

    private fun searchModeToggled(isEnabled: Boolean) {
        if (isEnabled) {
            createSectionState().trackFilter(UsageEvent.Filter.search_history)
        }
    }

    init {
        // The user can't pull to refresh, but isRefreshing is still set below as a loading
        // indicator.
        pageWrapper.getSwipeRefreshLayout().isEnabled = false
        searchView.titleView.text = section.title
        searchView.onClickBack = { activity.finish() }
        searchView.clearButton.setOnClickListener { onClearClicked(it) }
        searchView.searchTextChangedCallback = { handleSearch(it) }
        searchView.searchModeToggled = { searchModeToggled(it) }
        container.setBackgroundColor(ViewContextUtils.getColor(activity, R.color.background))
        container.orientation = LinearLayout.VERTICAL
        container.addView(searchView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        container.addView(pageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(itemDecoration)

        adapter.addLoadStateListener { it ->
            if (it.refresh is LoadState.Loading) {
                pageWrapper.getSwipeRefreshLayout().isRefreshing = true
            } else {
                pageWrapper.getSwipeRefreshLayout().isRefreshing = false
                // Every refresh state other than Loading, including an error, ends here, so a
                // failed load with no items shows the empty state.
                pageView.emptyStateVisible = adapter.snapshot().items.isEmpty()
            }
        }

        // collectLatest cancels the pending submitData when a new query's PagingData arrives.
        activity.lifecycleScope.launch {
            pagingData.collectLatest { pagingData ->
                adapter.submitData(pagingData)
            }
        }
    }

    /**
     * Calling this also asks the search bar to leave search mode, and it returns the result of
     * that call.
     */
    fun isSearchActive() :Boolean {
        return searchView.exitSearchMode()
    }

    override val snackbarAnchor: LinearLayout get() {
        return container
    }

    override fun loadMore() {
        // Pushes the currently visible items into the section's usage tracker. It marks items as
        // loaded once the last loaded entity is among them.
        adapter.visibleItems().let { list ->
            model.sectionStates[section]?.let {
                it.updateItems(list.map { it.validItem.legacyItem}, section, model.currentKey)
            }
            // When no rows are loaded, lastOrNull is null, which matches nothing, so the flag
            // stays unset.
            if (list.contains(adapter.snapshot().items.lastOrNull())) {
                model.sectionStates[section]?.setItemsLoaded(true)
            }
        }
    }

    override fun getItems(): List<FeedItem> {
        // Only the rows on screen are returned, not every loaded row.
        return adapter.visibleItems().map { it-> it.validItem.legacyItem}
    }

    override fun onViewReady(savedState: Bundle?) {
        super.onViewReady(savedState)
        pageWrapper.attach()
        handleSearch(null)
        // The spinner shows before the first load-state callback arrives.
        pageWrapper.getSwipeRefreshLayout().isRefreshing = true


        // The subscription is bound to the recycler view and also kept in disposables.
        ViewContextUtils.bindToView(AppStateHelper.events.filter {
            isAppStateRelevant(it)
        }.doOnNext {
            onAppStateChanged(it)
        }, recyclerView).subscribe().also {
            disposables.add(it)
        }
    }

    private fun isAppStateRelevant(it: AppStateHelper.AppStateEvent) =
        it is AppStateHelper.AppStateEvent.Foregrounded


    private fun onAppStateChanged(it: AppStateHelper.AppStateEvent?) {
        model.sectionStates[section]?.let {
            // After foregrounding, the section is tracked again only when the model's tracker
            // reports itself active.
            if (it.isActive()) {
                it.trackSection(section, navFrom)
            }
        }
    }

    override fun createSectionState(): SectionViewUsageTracker {
        return feedState
    }
}
