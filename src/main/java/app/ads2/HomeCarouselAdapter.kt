/*
 * A ViewPager adapter whose pages are the default section, then the favorite sections, then the
 * board creator. Boards (SectionViews) are created on first use, kept per remote id, and reused
 * when the pager recreates a page. Each board's vertical scroll offset is recorded. The offset of
 * the board on screen becomes a 0-to-1 progress against the header height, which drives both
 * callbacks. The adapter is also the title strip's source, so section changes must reach both the
 * pager and the strip.
 */
package app.ads2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.res.R
import feed.adapter.SectionView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The pages of the home carousel: a board (the feed of a favorite section) for each favorite, then
 * the board creator; each page is its [ListItem] (a [ListItem.SectionListItem] holds its board as its payload). It gives the title strip its titles, and tells how far the board shown is
 * scrolled ([onScrollPositionChanged], 0 at its top to 1) and whether it covers the header
 * ([onBoardInFront]).
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    private val viewPager: ViewPager,
    private val titleSlider: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    onTopicSelected: (TopicInfo) -> Unit,
    private val onBoardInFront: (Boolean) -> Unit
) : PagerAdapter(), SlidingTitleLayout.SlidingTitleSource {

    /**
     * Index 0 is the user's default section; the creator page is one past the end.
     */
    private var sections: List<Section> = emptyList()
    /**
     * Keyed by remote id, so a page destroyed and recreated by the pager gets back the same board
     * and its state.
     */
    private val boards = HashMap<String, SectionView>()
    /**
     * Filled only by the scroll listener; a board that has not scrolled reads as 0.
     */
    private val scrollOffsets = HashMap<SectionView, Int>()
    /**
     * Used once: cleared by the instantiateItem that builds its page.
     */
    private var pendingPage: Pair<Int, Bundle>? = null
    /**
     * Only the current board is made active, and only while this is true.
     */
    private var flipOpen = false
    /**
     * The scroll distance at which progress reaches 1.
     */
    private val headerHeight = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_header_height)

    /** The last page, where the user makes a board from a topic. */
    val boardCreationPage: BoardCreatorView? = BoardCreatorView(activity, onTopicSelected)

    /**
     * Delegates to the ViewPager, so it is the page currently shown.
     */
    val currentIndex: Int get() = viewPager.currentItem
    /**
     * Equals the index of the creator page, since section pages run from 0 to sections.size - 1.
     */
    val lastIndex: Int get() = sections.size

    /** The items of the board shown. */
    val currentFeedItems: List<FeedItem> get() = getBoardAt(currentIndex)?.getItems()?.filterNotNull() ?: emptyList()

    /**
     * The title strip and the page listener are hooked up once, when the adapter is made.
     */
    init {
        titleSlider.setViewPager(viewPager, this)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Switching pages reports the new board's stored offset, so the header follows the
            // board now shown.
            override fun onPageSelected(position: Int) {
                updateScrollPosition(getBoardAt(position))
            }
        })
    }

    /**
     * Null for the creator page or any index out of range.
     */
    fun getSectionAt(index: Int): Section? = sections.getOrNull(index)

    /**
     * Null until the pager has instantiated that page's board.
     */
    fun getBoardAt(index: Int): SectionView? = getSectionAt(index)?.let { boards[it.remoteId] }

    /**
     * The creator page is tracked by a fixed name, the other pages by their section's remote id.
     */
    fun getPageTrackingName(index: Int): String? = if (index == lastIndex) "board_creator" else getSectionAt(index)?.remoteId

    /**
     * The page of the section [remoteId], -2 when no page shows it; [decoded] matches ids whether
     * or not they are URL-encoded.
     */
    fun getItemIndex(remoteId: String, decoded: Boolean = true): Int {
        // With decoded, Section.idsMatch compares the ids; otherwise they must be exactly equal.
        val index = sections.indexOfFirst { if (decoded) Section.idsMatch(it.remoteId, remoteId) else it.remoteId == remoteId }
        // Misses answer -2 instead of indexOfFirst's -1.
        return if (index >= 0) index else -2
    }

    /** The saved state of the board on page `first`, to restore when that board is made. */
    fun pendingSetup(page: Pair<Int, Bundle>?) {
        // Replaces any earlier pending state. It is read when a page at that index is
        // instantiated.
        pendingPage = page
    }

    /** The favorite [sections] as pages, after the cover stories, which are always the first page. */
    fun setSections(sections: List<Section>) {
        // The default section is always prepended, whatever the given list holds.
        this.sections = listOf(FlipboardManager.instance.user.defaultSection()) + sections
        val ids = this.sections.map { it.remoteId }.toSet()
        // Boards whose section is gone are destroyed and their offsets dropped, so the maps never
        // outgrow the current sections.
        boards.keys.filter { it !in ids }.forEach { id -> boards.remove(id)?.let { scrollOffsets.remove(it); it.onDestroy() } }
        // notifyDataSetChanged makes the pager call getItemPosition for each page, which renumbers
        // or removes it.
        notifyDataSetChanged()
        titleSlider.notifyDataSetChanged()
    }

    /** The carousel is on screen ([open]) or not: only then is its board shown active. */
    fun setFlipOpen(open: Boolean) {
        // Stored so that later instantiateItem and onForeground calls use it too.
        flipOpen = open
        getBoardAt(currentIndex)?.setActive(open, false)
    }

    fun onForeground() {
        // The board is active only while the carousel is open and the activity is resumed.
        getBoardAt(currentIndex)?.setActive(flipOpen && activity.isResumed, false)
    }

    /**
     * One page per section plus the creator page.
     */
    override fun getCount(): Int = sections.size + 1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = getSectionAt(position)
        val page: ListItem
        val view: View
        // A null section means the creator page, at index sections.size.
        if (section == null) {
            page = ListItem.CreatorListItem(position)
            view = boardCreationPage!!.contentView
        } else {
            // getOrPut builds a board and attaches its scroll listener only the first time a
            // remote id is seen.
            val board = boards.getOrPut(section.remoteId) {
                SectionView(activity, model, section, "home_carousel", false, true, headerHeight).also { newBoard ->
                    newBoard.addScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            // Offsets are recorded for every board, but progress is reported only
                            // for the one on screen.
                            scrollOffsets[newBoard] = recyclerView.computeVerticalScrollOffset()
                            if (getBoardAt(currentIndex) === newBoard) updateScrollPosition(newBoard)
                        }
                    })
                }
            }
            // The board travels as the page's payload; destroyItem, isViewFromObject and
            // getItemPosition read it back from there.
            page = ListItem.SectionListItem(position, section).also { it.payload = board }
            // The board's snackbarAnchor is what the pager holds as the page view.
            view = board.snackbarAnchor
            // Saved state is used only if it belongs to this position, then cleared so it is
            // applied once.
            val restored = pendingPage?.takeIf { it.first == position }
            if (restored != null) pendingPage = null
            board.onViewReady(restored?.second)
            // Only the current page's board becomes active, and only while the carousel is open.
            board.setActive(flipOpen && position == currentIndex, false)
        }
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        // Only the view is removed; the board stays in boards and is made inactive.
        container.removeView(viewOf(page))
        ((page as? ListItem.SectionListItem)?.payload as? SectionView)?.setActive(false, false)
    }

    /**
     * Compared by identity with the page's current view.
     */
    override fun isViewFromObject(view: View, page: Any): Boolean = view === viewOf(page)

    /** Where the page is now: its index is kept up to date, or it is gone with its section. */
    override fun getItemPosition(page: Any): Int {
        // The creator page always moves to the last index. A section page is found by looking for
        // its board among the current sections.
        val index = when (page) {
            is ListItem.CreatorListItem -> lastIndex
            is ListItem.SectionListItem -> sections.indexOfFirst { boards[it.remoteId] === page.payload }
            else -> -1
        }
        // POSITION_NONE tells the pager to destroy the page, as when its section was removed.
        if (index < 0) return POSITION_NONE
        (page as ListItem).index = index
        return index
    }

    override fun getPageTitle(position: Int): CharSequence = getTitle(position)

    private fun viewOf(page: Any): View? = when (page) {
        is ListItem.SectionListItem -> (page.payload as? SectionView)?.snackbarAnchor
        is ListItem.CreatorListItem -> boardCreationPage?.contentView
        else -> null
    }

    /**
     * Called on page selection and on scrolls of the shown board.
     */
    private fun updateScrollPosition(board: SectionView?) {
        // A missing board or a board that has not scrolled counts as offset 0.
        val offset = board?.let { scrollOffsets[it] } ?: 0
        // With headerHeight 200, an offset of 50 gives 0.25 and an offset of 300 is capped at 1. A
        // zero header height always gives 0.
        val progress = if (headerHeight > 0) (offset.toFloat() / headerHeight).coerceIn(0f, 1f) else 0f
        onScrollPositionChanged(progress)
        // Any scroll past the top counts as the board covering the header.
        onBoardInFront(progress > 0f)
    }

    /**
     * Positions without a section, such as the creator page, get the create-board title.
     */
    override fun getTitle(position: Int): String =
        getSectionAt(position)?.title ?: activity.getString(R.string.home_carousel_create_board_title)

    override fun getImage(position: Int): Image? = null

    override fun getIconImage(position: Int): Image? = null

    override fun isBadged(position: Int): Boolean = false

    override fun isEnabled(position: Int): Boolean = true
}
