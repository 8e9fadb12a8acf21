/*
 * Builds a board-picking screen: a search field above a list of boards, loaded from the
 * recommended-boards API and filtered against the user's favorites, opt-outs and sections. Typed
 * text is debounced and switched into a topic search whose results replace the list, and an empty
 * query restores the default list. The default list, the latest recommended boards and the flag
 * saying whether the default list is on screen are shared between loading, searching, back
 * handling and favorites updates. A host drives applyScrollProgress to fade the mask, divider and
 * icon in, and the search field appears only once progress reaches full scroll.
 */
package app.ads2

import com.jakewharton.rxbinding2.widget.RxTextView
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.RecyclerView

import util.AppBundleUtils
import util.ObservableUtils

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.ViewUtils
import flipboard.gui.SimpleTextWatcher
import flipboard.io.FavoritesRepository
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.RecommendedBoardsChanged
import flipboard.service.AppConfig
import io.reactivex.Observable
import util.bindTo
import util.observeOnMain
import util.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil


import observers.ErrorHandler

import app.ads.UsageHelper

import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.DrawableRes
import app.res.IdRes
import app.res.LayoutRes

import java.util.concurrent.TimeUnit

/**
 * onBoardClick receives chosen boards and may be null. When the user is logged in, the custom
 * create entry does not reach it and focuses the search field instead.
 */
class BoardCreatorView(
    private val activity: FlipboardActivity,
    onBoardClick: ((TopicInfo) -> Unit)?
) {

    /**
     * Scroll-progress thresholds on a 0..1 scale. The mask is opaque at 0 and transparent at 0.2,
     * so a progress of 0.1 gives an alpha of 0.5.
     */
    private val maskFadeEnd: Float = 0.2f
    /**
     * The icon fades in over 0.9..1, and the divider fades in over 0.75..1.
     */
    private val searchIconFadeStart: Float = 0.9f
    private val dividerFadeStart: Float = 0.75f
    /**
     * Inflated without a parent, so the host must attach contentView itself.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(LayoutRes.board_creator, null)
    private val maskView: View = contentView.findViewById(IdRes.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(IdRes.board_creator_search_icon)
    private val sectionSearchBar: FLSearchEditText = contentView.findViewById(IdRes.board_creator_input)
    private val dividerView: View = contentView.findViewById(IdRes.board_creator_bottom_line)
    private val listView: BoardsRecyclerView = contentView.findViewById(IdRes.board_creator_boards_list)
    private val statusView: View = contentView.findViewById(IdRes.board_creator_loading_indicator)
    /**
     * Inflated at most once, on the first load failure, because a ViewStub can only be inflated
     * once.
     */
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(IdRes.board_creator_loading_failed_viewstub)
    private val recommendedHeaderTitle: String by ViewUtils.bindString(contentView, AppStrings.recommended_boards_header)
    private val editorialHeaderTitle: String by ViewUtils.bindString(contentView, AppStrings.editorial_boards_header)
    private val searchResultsHeaderTitle: String by ViewUtils.bindString(contentView, AppStrings.search_results_header)
    private val createBoardTitle: String by ViewUtils.bindString(contentView, AppStrings.create_board)
    private val suggestBoardTitle: String by ViewUtils.bindString(contentView, AppStrings.suggest_board)
    private val defaultIconColor: Int by ViewUtils.bindColor(contentView, BackgroundResources.default_icon_color)
    private val iconHighlightColor: Int = ObservableUtils.resolveColor(activity, ColorRes.icon_highlight_color)
    /**
     * Compared by identity in showBoards, so only this exact list instance counts as the default
     * list.
     */
    private var defaultBoards: List<TopicInfo> = emptyList()
    /**
     * Single "no results" row, shown in place of any empty list.
     */
    private val emptyBoards: List<BoardsRecyclerView.CustomBoardInfo> by lazy {
        listOf(BoardsRecyclerView.CustomBoardInfo(activity.getString(AppStrings.no_results), ColorRes.no_results_color))
    }
    /**
     * Read by resetSearchText to decide whether a back press clears the search.
     */
    private var isShowingDefaultBoards = true
    /**
     * Read once at construction. A later login does not enable search on this instance.
     */
    private val searchDisabled = !FlipboardManager.instance.isLoggedIn

    /**
     * Mirrors the icon set by the text watcher and decides whether an icon click clears the field
     * or focuses it.
     */
    private var showsClearIcon = false
    /**
     * Holds the progress from the previous applyScrollProgress call, not a height.
     */
    private var contentViewScrolledHeight = 0f
    /**
     * Kept so that a favorites update can rebuild the list without fetching it again.
     */
    private var recommendedBoards: RecommendedBoards? = null
    private var loadingFailedViewHolder: LoadingFailedViewHolder? = null

    /**
     * hintScale is the text size after fitting the hint divided by the size before it.
     * iconTranslationOffset is the padding times (1 - hintScale): a padding of 40px and a scale of
     * 0.75 give 10px.
     */
    val hintScale: Float
    val iconTranslationOffset: Float

    init {
        // Starts the asynchronous load first. The list fills in later, on the main thread.
        reloadBoards()
        initItemClickListener(onBoardClick)
        // Hides the keyboard only when a scroll starts from idle, not on each later state change.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    AppBundleUtils.hideSoftKeyboard(activity)
                }
                scrollState = newState
            }
        })

        sectionSearchBar.isEnabled = !searchDisabled
        sectionSearchBar.setHintTextColor(
            ObservableUtils.resolveColor(
                activity,
                if (searchDisabled) ColorRes.hint_color_disabled else ColorRes.hint_color
            )
        )
        // The alternate-hint config takes priority over the disabled hint.
        val hint = activity.getString(
            if (AppConfig.getConfig().useAlternateSearchHint)
                AppStrings.search_hint_alternate
            else
                if (searchDisabled)
                    AppStrings.search_hint_disabled
                else
                    AppStrings.search_hint
        ).uppercase()
        sectionSearchBar.setHint(hint)
        // The AllCaps filter keeps typed text consistent with the uppercased hint.
        sectionSearchBar.setFilters(arrayOf(InputFilter.AllCaps()))
        // debounce runs on a background scheduler, so results must come back to the main thread
        // before onSearchQueryChanged touches views. Only text left unchanged for 250 ms triggers
        // a search, and RxBinding also emits the field's current text on subscribe.
        val searchQueries = RxTextView.textChanges(sectionSearchBar)
            .debounce(250, TimeUnit.MILLISECONDS)
        // switchMap drops the previous search when a newer query arrives, so stale results never
        // overwrite newer ones.
        searchQueries.observeOnMain()
            .switchMap { charSequence: CharSequence -> this.onSearchQueryChanged(charSequence) }
            .subscribe(ErrorHandler())
        // Switches the icon between search and clear as the field becomes non-empty or empty.
        sectionSearchBar.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.isEmpty()) {
                    showsClearIcon = false
                    searchIcon.setImageResource(DrawableRes.ic_search)
                    searchIcon.setDefaultColor(defaultIconColor)
                    return
                }
                showsClearIcon = true
                searchIcon.setImageResource(DrawableRes.ic_clear)
                searchIcon.setDefaultColor(iconHighlightColor)
            }
        })
        val resources = activity.resources
        val horizontalPadding = resources.getDimensionPixelSize(DimenRes.search_bar_horizontal_padding)
        // The width the hint must fit into: screen width minus padding, minus the icon size when
        // the icon is shown.
        var boardsViewportSize = AppBundleUtils.screenWidth() - horizontalPadding
        if (searchDisabled) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon
                .setOnClickListener { onSearchIconClick(it) }
            boardsViewportSize -= resources.getDimensionPixelSize(DimenRes.search_icon_size)
        }
        // fitTextToWidth changes the text size so the hint fits. The sizes read before and after
        // it give hintScale.
        val startTextSize = sectionSearchBar.textSize
        FLTextUtil.fitTextToWidth(
            sectionSearchBar,
            sectionSearchBar.hint.toString(),
            boardsViewportSize,
            resources.getDimensionPixelSize(DimenRes.search_hint_max_text_size), AppBundleUtils.displayMetrics.density
        )
        val endTextSize = sectionSearchBar.textSize
        hintScale = endTextSize / startTextSize
        iconTranslationOffset = horizontalPadding * (1f - hintScale)
        // Sets the initial unscrolled state: opaque mask, hidden search field, hidden divider and
        // hidden icon.
        applyScrollProgress(0f)
        // Favorites updates rebuild the default list through onSectionsUpdated.
        val favoritesEvents = FavoritesRepository.updates.events().bindTo(contentView)
        favoritesEvents.subscribeOnIo().observeOnMain()
            .doOnNext { event: FavoritesRepository.FavoritesUpdate -> this.onSectionsUpdated(event) }
            .subscribe(ErrorHandler())
        initBackPressedListener()
    }

    /**
     * Loads favorites off the main thread, builds the result rows, shows them on the main thread,
     * then passes the list downstream to the switchMap subscriber.
     */
    private fun searchTopics(
        query: String,
        searchResultCategories: List<SearchResultCategory>
    ): Observable<ArrayList<TopicInfo>> {
        val result = FavoritesRepository.fetchFavorites()
            .map { favoritesAndOptOuts: FavoritesAndOptOuts ->
                buildSearchResults(
                    searchResultCategories,
                    query,
                    favoritesAndOptOuts
                )
            }
        return result.subscribeOnIo().observeOnMain()
            .doOnNext { arrayListTopicInfo: ArrayList<TopicInfo> ->
                showBoards(
                    arrayListTopicInfo
                )
            }
    }

    /**
     * Uses only the first category. It drops items whose title matches a favorite or user section,
     * and items that are not topics; opt-outs are not checked here. Rows after the header are
     * flagged true. For the query "ART" and items Art, Art History, Design, the rows are Art, Art
     * History, header, Design.
     */
    private fun buildSearchResults(
        searchResultCategories: List<SearchResultCategory>,
        query: String,
        favoritesAndOptOuts: FavoritesAndOptOuts
    ): ArrayList<TopicInfo> {
        val categories = ArrayList<TopicInfo>()
        val sections = favoritesAndOptOuts.userFavorites
        val uSections = FlipboardManager.instance.user.sections
        val previousSections = arrayListOf<String>()
        // Titles that are null are skipped through continue.
        for (section in sections + uSections) {
            previousSections.add(section.title ?: continue)
        }

        // No categories, or null items, give an empty list, which showBoards replaces with the
        // no-results row.
        val firstCategory = searchResultCategories.firstOrNull() ?: return categories
        if (firstCategory.searchResultItems == null) return categories
        val firstCategorySearchItem = firstCategory.searchResultItems
        val filteredSearchResult =
            firstCategorySearchItem.filter { item: SearchResultItem ->
                // filter out previously used sections and items that aren't topics
                !(previousSections.contains(item.title)
                        || item.feedType != SearchResultItem.FEED_TYPE_TOPIC)
            }

        // Add the header before the first item whose title doesn't match the query
        var isRecommendedHeaderAdded = false
        for (item in filteredSearchResult) {
            // A null title makes contains yield null, which is not false, so it never triggers the
            // header.
            if (isRecommendedHeaderAdded.not() && item.title?.contains(
                    query,
                    ignoreCase = true
                ) == false
            ) {
                categories.add(BoardsRecyclerView.HeaderInfo(searchResultsHeaderTitle, true))
                isRecommendedHeaderAdded = true
            }

            // Build categories to display
            val category = BoardsRecyclerView.SearchResultTopicInfo(isRecommendedHeaderAdded)
            category.feedType = "topic"
            category.remoteid = item.remoteid as String
            category.title = item.title
            category.customizationType = item.customizationType
            categories.add(category)
        }
        return categories
    }

    /**
     * Turns a failed search into an empty stream, so the switchMap chain keeps running and the
     * list on screen is left as it is.
     */
    private fun emptyOnError(throwable: Throwable): Observable<ArrayList<TopicInfo>> {
        return Observable.empty()
    }

    /**
     * Shows the spinner and hides any error view, then fetches recommended boards followed by
     * favorites. The local userFavoritesList is assigned in the favorites callback before the
     * boards are emitted, so onBoardsLoaded sees it filled.
     */
    private fun reloadBoards() {
        statusView.visibility = View.VISIBLE
        if (loadingFailedViewHolder != null) {
            loadingFailedViewHolder?.hide()
        }
        var userFavoritesList: List<Section> = emptyList()

        val combined = FlipboardManager.instance.flapClient.api.getRecommendedBoards()
            .flatMap { boards: RecommendedBoards ->
                fetchBoardsWithFavorites(boards) { favoritesAndOptOuts: FavoritesAndOptOuts ->
                    userFavoritesList = favoritesAndOptOuts.userFavorites + favoritesAndOptOuts.userOptOuts
                }
            }

        combined.subscribeOnIo().observeOnMain()
            .doOnNext { boards: RecommendedBoards -> onBoardsLoaded(boards, userFavoritesList) }
            .doOnComplete { onBoardsLoadFinished() }
            .doOnError { e: Throwable -> onBoardsLoadFailed(e) }
            .subscribe(ErrorHandler())
    }

    /**
     * Runs the callback on each favorites emission, then emits the boards it was given.
     */
    private fun fetchBoardsWithFavorites(
        boards: RecommendedBoards,
        onFavoritesFetched: (FavoritesAndOptOuts) -> Unit
    ): Observable<RecommendedBoards> {
        return FavoritesRepository.fetchFavorites()
            .doOnNext { favoritesAndOptOuts: FavoritesAndOptOuts -> onFavoritesFetched(favoritesAndOptOuts) }
            .map { _: FavoritesAndOptOuts -> boards }
    }

    private fun onBoardsLoaded(
        boards: RecommendedBoards,
        userFavoritesList: List<Section>
    ) {
        // Stored before building, because buildBoardList reads recommendedBoards.
        recommendedBoards = boards
        val uSections = FlipboardManager.instance.user.sections
        // Filters against favorites, opt-outs and the user's sections together.
        buildBoardList(userFavoritesList + uSections)
    }

    private fun onBoardsLoadFinished() {
        statusView.visibility = View.GONE
        if (loadingFailedViewHolder != null) {
            loadingFailedViewHolder?.hide()
        }
    }

    /**
     * Creates the error view on the first failure only. Its retry runs reloadBoards again, which
     * hides the view.
     */
    private fun onBoardsLoadFailed(e: Throwable) {
        statusView.visibility = View.GONE
        if (loadingFailedViewHolder == null) {
            val errorView = loadingFailedViewStub.inflate()
            val onRetryListener: (View?) -> Unit = { reloadBoards() }
            loadingFailedViewHolder = LoadingFailedViewHolder(errorView, onRetryListener)
        }
        if (loadingFailedViewHolder != null) {
            loadingFailedViewHolder?.show()
        }
    }

    /**
     * Order: a recommended header and items (only when search is enabled), then editorial items,
     * then a create or suggest entry. The editorial header is added only if rows already precede
     * it. For a logged-out user: editorial items with no header, then the suggest entry. The list
     * is therefore never empty.
     */
    private fun buildBoardList(userSections: List<Section>) {
        // filter out previously favorited/used sections (topics)
        val previousSections = ArrayList<String>()
        for (section in userSections) {
            previousSections.add(section.title ?: continue)
        }

        val boards = ArrayList<TopicInfo>()

        if (searchDisabled.not()) {
            recommendedBoards?.let {
                val recommendedResults = it.recommendedResults

                recommendedResults?.let {
                    val filteredRecommendedResults = it.filter { section ->
                        !previousSections.contains(section.title)
                    }
                    if (filteredRecommendedResults.isNotEmpty()) {
                        boards.add(
                            BoardsRecyclerView.HeaderInfo(
                                recommendedHeaderTitle
                            )
                        )
                        boards.addAll(filteredRecommendedResults)
                    }
                }
            }
        }

        recommendedBoards?.let {
            it.editorialResults?.let {
                val filteredEditorialResult = it.filter { editorialResult ->
                    !previousSections.contains(editorialResult.title)
                }

                if (filteredEditorialResult.isNotEmpty()) {
                    if (boards.isNotEmpty()) {
                        boards.add(
                            BoardsRecyclerView.HeaderInfo(editorialHeaderTitle)
                        )
                    }
                    boards.addAll(filteredEditorialResult)
                }
            }
        }

        boards.add(
            BoardsRecyclerView.CustomBoardInfo(
                if (FlipboardManager.instance.isLoggedIn)
                    createBoardTitle
                else
                    suggestBoardTitle
            )
        )

        defaultBoards = boards
        // Clearing the field resets the icon and, through the debounced query, shows the defaults
        // again. showBoards below shows them at once.
        sectionSearchBar.setText(null as CharSequence?)
        showBoards(defaultBoards)
    }

    private fun initItemClickListener(onBoardClick: ((TopicInfo) -> Unit)?) {
        // The custom entry, for a logged-in user, focuses the search field and opens the keyboard.
        // All other clicks hide the keyboard and go to onBoardClick.
        listView.onBoardClick = { board ->
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (board is BoardsRecyclerView.CustomBoardInfo) {
                if (FlipboardManager.instance.isLoggedIn) {
                    sectionSearchBar.requestFocus()
                    imm.showSoftInput(sectionSearchBar, 0)
                } else {
                    imm.hideSoftInputFromWindow(
                        contentView.windowToken,
                        0
                    )
                    onBoardClick?.invoke(board)
                }
            } else {
                imm.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }
    }

    /**
     * The back listener exists only while the view is attached. Each attach also subscribes to
     * RecommendedBoardsChanged and preference events, both of which reload the boards.
     */
    private fun initBackPressedListener() {
        val backPressedListener = FlipboardActivity.OnBackPressedListener { resetSearchText() }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addBackPressedListener(backPressedListener)
                val boardsChanged =
                    ActivityEvents.eventBus.events()
                        .filter { it is RecommendedBoardsChanged }
                        .map { it as RecommendedBoardsChanged }
                boardsChanged.bindTo(contentView).subscribeOnIo().observeOnMain()
                    .doOnNext { reloadBoards() }
                    .subscribe()
                val preferenceChanges = FlipboardManager.instance.preferencesEventBus.events()
                preferenceChanges.bindTo(contentView).subscribeOnIo().observeOnMain()
                    .doOnNext { reloadBoards() }
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.unregisterOnBackPressedListener(backPressedListener)
            }
        })
    }

    /**
     * Returns false while the default list is shown. Otherwise it clears the field and returns
     * true.
     */
    private fun resetSearchText(): Boolean {
        return if (isShowingDefaultBoards) false else {
            sectionSearchBar.setText(null as CharSequence?)
            true
        }
    }

    /**
     * A blank or whitespace-only query shows the defaults synchronously and emits nothing.
     * Otherwise it runs a "vertical" search on the trimmed text.
     */
    private fun onSearchQueryChanged(query: CharSequence): Observable<ArrayList<TopicInfo>> {
        val trimmed = query.toString().trim()
        return if (trimmed.isNotEmpty()) {
            FlipboardManager.instance.searchClient.search(trimmed, "vertical")
                .flatMap { searchResultCategories: List<SearchResultCategory> ->
                    searchTopics(
                        trimmed,
                        searchResultCategories
                    )
                }
                .onErrorResumeNext { throwable: Throwable -> emptyOnError(throwable) }
        } else {
            showBoards(defaultBoards)
            Observable.empty()
        }
    }

    /**
     * With text present the icon clears the field. Otherwise it focuses the field and shows the
     * keyboard.
     */
    private fun onSearchIconClick(view: View) {
        if (showsClearIcon) {
            sectionSearchBar.setText(null as CharSequence?)
        } else {
            sectionSearchBar.requestFocus()
            AppBundleUtils.showSoftKeyboard(activity, sectionSearchBar, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Only FavoritesLoaded triggers a rebuild. Unlike onBoardsLoaded, it filters against favorites
     * and opt-outs without the user's sections.
     */
    private fun onSectionsUpdated(event: FavoritesRepository.FavoritesUpdate) {
        if (event is FavoritesRepository.FavoritesUpdate.FavoritesLoaded) {
            buildBoardList(event.favoritesAndOptOuts.userFavorites + event.favoritesAndOptOuts.userOptOuts)
        }
    }

    fun logEnterUsage() {
        UsageHelper.boardCreatorEvent(UsageEvent.EventAction.enter).submit()
    }

    /** The carousel reached this page: its entry is logged and it shows fully scrolled in, search field and all. */
    fun onPageVisible() {
        logEnterUsage()
        applyScrollProgress(1f)
    }

    /**
     * At progress 0.95 the mask is hidden and the search field is invisible. The divider alpha is
     * (0.95-0.75)/0.25 = 0.8, and the icon progress is 0.5, so the icon sits half its width to the
     * right at alpha 0.5.
     */
    fun applyScrollProgress(progress: Float) {
        // Fade out the mask.
        if (progress <= maskFadeEnd) {
            maskView.alpha = (maskFadeEnd - progress) / maskFadeEnd
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // Show the search box only when fully scrolled.
        if (progress >= 0.999f) {
            sectionSearchBar.visibility = View.VISIBLE
        } else {
            sectionSearchBar.visibility = View.INVISIBLE
            // The keyboard is hidden only when the previous progress was also below full. On the
            // first step back from full, it stays open.
            if (contentViewScrolledHeight < 0.999f) {
                AppBundleUtils.hideSoftKeyboard(activity)
            }
        }
        contentViewScrolledHeight = progress

        // Fade in the bottom line.
        if (progress >= dividerFadeStart) {
            dividerView.alpha = (progress - dividerFadeStart) / (1f - dividerFadeStart)
            dividerView.visibility = View.VISIBLE
        } else {
            dividerView.visibility = View.INVISIBLE
        }

        // Show the search icon.
        if (searchIcon.visibility != View.GONE) {
            if (progress >= searchIconFadeStart) {
                val iconProgress = (progress - searchIconFadeStart) / (1f - searchIconFadeStart)
                val currentSearchIcon = searchIcon
                currentSearchIcon.translationX = currentSearchIcon.measuredWidth * (1f - iconProgress)
                searchIcon.alpha = iconProgress
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The identity comparison means an equal copy of the default list does not count as default.
     * An empty list shows the no-results row, and the list always returns to the top.
     */
    fun showBoards(boardsList: List<TopicInfo>) {
        isShowingDefaultBoards = boardsList === defaultBoards
        listView.setBoards(if (boardsList.isEmpty()) emptyBoards else boardsList)
        listView.scrollToPosition(0)
    }
}
