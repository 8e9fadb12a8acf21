/*
 * Shows a section as pages that are flipped rather than scrolled. A SectionPaginator turns the
 * section's items into a list of Group pages and hands each new list to onGroupsChanged, which
 * replaces groups and tells the pager adapter to rebuild. The adapter makes one view per group: a
 * loading view, an end-of-feed text, or a PageView whose children are the group's item views
 * placed in its template's areas. Flips and every change of the flip view's size are passed back
 * to the paginator. The current page and the paginator's state go into the Bundle from saveState
 * and come back in onViewReady.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import feed.adapter.SectionActionBar
import androidx.viewpager.widget.PagerAdapter
import app.ads.SectionActionHandler
import app.ads2.BoardCustomizePresenter
import app.ads2.SectionScroller
import app.ads2.TopicFollowNavigator
import app.quaravan.QuaraVanView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.util.ActivityNavigator
import flipboard.toolbox.usage.UsageEvent

/**
 * A section read page by page on a [FlipView]: its pages are the groups of its [SectionPaginator]
 * (the section's items laid out in the page's template, ad pages, and the loading and end-of-feed
 * pages), which fetches more of the feed as the last pages come near.
 */
class FlipSectionView(
    private val navFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    filter: UsageEvent.Filter?,
    showActionBar: Boolean,
    private val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: QuaraVanView.ParcelState? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    hasViewportReporting: Boolean,
    displayAsHome: Boolean,
    showFirstUseTutorial: Boolean,
    isHomeTab: Boolean,
    isHomeCarouselEnabled: Boolean,
    openSocialCard: Boolean,
    isStandalone: Boolean,
    private val activityProvider: () -> FlipboardActivity
) : SectionScroller {
    /**
     * Resolved once at construction; every view and listener here uses this same activity.
     */
    private val activity = activityProvider()
    val flipView = FlipView(activity)
    /** The section's title and back button over its pages, as over its vertical feed. */
    private val actionBar = if (showActionBar) SectionActionBar(activity).apply {
        // Built once per bar and captured by the share and flip listeners below.
        val handler = SectionActionHandler(activity, parentSection, section, onSubsectionSelected, null, navFromItem, flipView, null, "layout", null)
        // The title and the overflow button both open the section through SectionLauncher, with
        // the same parent and subsections the bar shows.
        val openSection = View.OnClickListener { SectionLauncher(activity, section, parentSection, subsections, onSubsectionSelected).launch() }
        backButton.setOnClickListener { activity.finish() }
        sectionTitleView.setOnClickListener(openSection)
        overflowButton.setOnClickListener(openSection)
        shareButton.setOnClickListener { handler.openSectionPage("layout_nav_bar") }
        flipButton.setOnClickListener { handler.openSectionWithNav("layout_nav_bar") }
        flipComposeButton.setOnClickListener {
            // Only an OK result from the compose screen refreshes the section; any other result
            // leaves the feed as it is.
            ActivityNavigator.openComposeForResult(activity, section.meta.profileSectionLink, section.remoteId, 23422) { _, resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) FeedUpdater.refreshSection(section, false, true)
            }
        }
        personalizeButton.setOnClickListener {
            // Personalizing a subsection customizes its parent; without a parent the section
            // itself is used, both for the customize screen and for the follow after it.
            val targetSection = parentSection ?: section
            BoardCustomizePresenter.showWithDefaults(activity, targetSection, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { wasFollowed ->
                TopicFollowNavigator.followAndNavigate(activity, targetSection, "layout_nav_bar", wasFollowed)
            }
        }
        setNavFrom("layout")
        // Bound once here, and again on every new page list in onGroupsChanged.
        bindSection(section, parentSection, subsections, false)
    } else null
    /**
     * With an action bar, the bar sits above the flip view in a vertical LinearLayout; without
     * one, the flip view itself is the root.
     */
    val rootView: View = actionBar?.let { bar ->
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.action_bar_height))
            // Zero height with weight 1 gives the flip view all the height left under the bar,
            // whose height is fixed at the action bar dimension.
            addView(flipView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    } ?: flipView
    /**
     * Always the flip view, even when rootView is the wrapping layout.
     */
    val contentView: View get() = flipView
    private val usageTracker = SectionViewUsageTracker(false, isHomeCarouselEnabled, parentSection, navFromSection, navFromItem, filter)
    /**
     * Every new list of pages comes back through onGroupsChanged.
     */
    private val paginator = SectionPaginator(section, ::onGroupsChanged, false, activityProvider, isHomeCarouselEnabled, usageTracker, navFrom, openSocialCard)
    /**
     * The pages the adapter shows, replaced whole by onGroupsChanged; empty until the paginator
     * first reports.
     */
    private var groups: List<Group> = emptyList()
    /**
     * Index of the page on screen, kept so the page being left can be reported on the next flip.
     */
    private var shownPage = 0
    /**
     * Lets setActive ignore a repeated call with the same value, so tracking is not started or
     * stopped twice.
     */
    private var active = false

    private val pages = object : PagerAdapter() {
        override fun getCount() = groups.size

        // instantiateItem returns the page view itself as the key object, so a view matches only
        // itself.
        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val group = groups[position]
            // Loading and end-of-feed pages are plain views; every other page type, ads and covers
            // included, gets a PageView with one child per item.
            val page = when (group.pageType) {
                Group.PageType.LOADING -> LayoutInflater.from(activity).inflate(R.layout.loading_item, container, false)
                Group.PageType.END_OF_FEED -> TextView(activity).apply {
                    gravity = Gravity.CENTER
                    // The section's own no-items text takes precedence over the generic
                    // end-of-feed string.
                    text = section.meta.noItemsText ?: activity.getString(R.string.end_of_feed)
                }
                else -> PageView(activity, group).also { page ->
                    group.items.forEachIndexed { i, item -> page.addView(itemView(page, group, position, i, item)) }
                }
            }
            // The group is kept on the view so getItemPosition can find where that group sits in a
            // later list.
            page.tag = group
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /** A page keeps its view while its group stays, wherever the group has moved to. */
        override fun getItemPosition(`object`: Any): Int = groups.indexOf((`object` as View).tag).takeIf { it >= 0 } ?: POSITION_NONE
    }

    /** The view of [item], the [index]th of page [position]: an ad's own view when the ad has one (an MRAID ad's), else the one the factory makes. */
    private fun itemView(page: ViewGroup, group: Group, position: Int, index: Int, item: FeedItem): View {
        (item.adHolder?.view ?: group.ad?.view)?.let { adView ->
            (adView.parent as? ViewGroup)?.removeView(adView)
            // The item's own ad view wins over the page's ad. It was first taken out of any parent
            // it had, since a view can have only one parent.
            return adView
        }
        // Items that don't convert to a valid item get no click listener.
        val open = item.toValidItem()?.let { validItem ->
            View.OnClickListener {
                // The position sent is the item's index in the whole section, not on this page;
                // indexOf gives -1 if the section no longer holds the item.
                ItemOpener.openItem(validItem, section, section.items.indexOf(item), null, activity, false, it, navFrom)
                // A similar story comes on a page of its own after the current one.
                paginator.paginatorHelper.loadSimilarArticles(item)
            }
        }
        // position == 0 marks items of the first page, oneUp is set when the page holds a single
        // item, and index == 0 marks the first item on its page.
        return SectionItemViewFactory.create(LayoutInflater.from(activity), page, section, parentSection, item, position == 0,
            SectionItemViewFactory.ItemViewFlags(oneUp = group.items.size == 1), index == 0, false, open, null, false, usageTracker).view
    }

    init {
        flipView.adapter = pages
        // The page being left is reported using the old shownPage before shownPage moves; only
        // then does the paginator hear of the new page.
        flipView.addPageSelectedListener { page, _ ->
            groups.getOrNull(shownPage)?.let { paginator.onGroupFlippedAway(it) }
            shownPage = page
            paginator.onCurrentPageChanged(page)
            paginator.onPageLanded(page)
        }
        // Every layout change passes the flip view's current size on, so the paginator lays out
        // pages for the size actually shown.
        flipView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> paginator.setViewSize(v.width, v.height) }
    }

    private fun onGroupsChanged(newGroups: List<Group>) {
        // Replaced before notifyDataSetChanged, since the adapter reads its count and positions
        // from this list.
        groups = newGroups
        actionBar?.bindSection(section, parentSection, subsections, false)
        pages.notifyDataSetChanged()
    }

    override fun getSection(): Section = section

    /**
     * Only regular pages count, so the items on ad, cover, loading and end-of-feed pages are left
     * out.
     */
    override fun getItems(): List<FeedItem> = groups.filter { it.pageType == Group.PageType.REGULAR }.flatMap { it.items }

    override fun isAtTop() = flipView.currentItem == 0

    override fun isEnabled() = true

    /** Turns to the page that holds the [position]th item of the section. */
    override fun scrollTo(position: Int) {
        // position indexes the section's items; an index past the end does nothing, as does an
        // item that is on no page yet.
        val item = section.items.getOrNull(position) ?: return
        groups.indexOfFirst { item in it.items }.takeIf { it >= 0 }?.let { flipView.setCurrentItem(it, true) }
    }

    override fun showResumeSnackbar() {
        // The resume prompt is answered by flipping back to the first page.
        flipView.setCurrentItem(0, true)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        // The paginator's state is restored first; the saved page is set later through post,
        // without animation.
        paginator.restoreState(savedInstanceState?.getBundle(STATE_PAGINATOR))
        savedInstanceState?.getInt(STATE_PAGE)?.let { page -> flipView.post { flipView.setCurrentItem(page, false) } }
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        if (this.active == active) return
        this.active = active
        // The paginator fetches ads only once the section is on screen.
        paginator.entered = active
        // Tracking starts on becoming active and stops on leaving; the list of shown items is
        // passed on either way.
        if (active) usageTracker.start(section, navFrom) else usageTracker.stop(section, navFrom)
        usageTracker.updateItems(getItems(), section, navFrom)
    }

    override fun onBackground() {
        usageTracker.pause()
    }

    override fun onDestroy() {
        paginator.destroy()
    }

    override fun saveState(): Bundle = Bundle().apply {
        // Written under the same keys onViewReady reads back.
        putBundle(STATE_PAGINATOR, paginator.saveState())
        putInt(STATE_PAGE, flipView.currentItem)
    }

    /** A page of items, each in its area of the page's template (in the page's orientation). */
    private class PageView(context: Context, private val group: Group) : ViewGroup(context) {
        /**
         * Takes the whole size offered, then gives each child exactly its area's share of it.
         * Portrait means height at least width, so a square page counts as portrait. Example: on a
         * 1000x1600 page an area 0.5 wide and 0.25 high gives its child 500x400.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
            val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
            setMeasuredDimension(width, height)
            val portrait = height >= width
            val areas = group.template.getAreas(portrait)
            for (i in 0 until childCount) {
                // With more items than areas, each extra item is measured into the last area and
                // so lands on the same spot.
                val area = areas.getOrNull(i) ?: areas.last()
                getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec((area.getWidth(portrait) * width).toInt(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((area.getHeight(portrait) * height).toInt(), MeasureSpec.EXACTLY)
                )
            }
        }

        /**
         * Places each child at its area's x and y fractions of the page, using the size from
         * onMeasure. Example: x 0.5 on a 1000-wide page puts the child's left edge at 500.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val portrait = height >= width
            val areas = group.template.getAreas(portrait)
            for (i in 0 until childCount) {
                val area = areas.getOrNull(i) ?: areas.last()
                val left = (area.getX(portrait) * width).toInt()
                val top = (area.getY(portrait) * height).toInt()
                getChildAt(i).layout(left, top, left + getChildAt(i).measuredWidth, top + getChildAt(i).measuredHeight)
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by saveState and onViewReady.
         */
        private const val STATE_PAGE = "flip_page"
        private const val STATE_PAGINATOR = "paginator"
    }
}
