/*
 * Shows the notifications section as a pull-to-refresh list inside a FrameLayout that the host
 * gets through the view property. Calls to bind, pull-to-refresh or the refresh button go through
 * fetchNotifications to FeedUpdater.refreshSection. The section's fetch-start, fetch-end and error
 * events come back through onSectionEvent, which calls populateItems to turn the section's items
 * into NotificationItem rows for the adapter. populateItems writes needsRefresh and
 * showHintIfNeeded reads it to decide whether to show a hint. Row clicks open a section link, an
 * action URL or a referred item, depending on the notification type.
 */
package notifications

import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.CrashReporter
import util.bindTo
import util.applySchedulers
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentHost
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import hints.HintHelper
import observers.ErrorHandler
import app.res.R
import io.reactivex.disposables.Disposable

class NotificationsView(private val activity: FlipboardActivity) : ContentHost {
    private val container: FrameLayout = FrameLayout(activity)
    /**
     * Null when the feed manager has no notifications section; then no event subscription is made
     * and fetchNotifications does nothing.
     */
    private val section: Section? = FlipboardManager.instance.feedManager.notificationsSection
    private val adapter: NotificationsAdapter = NotificationsAdapter(activity)
    /**
     * Routes a tapped row to a destination based on its notification type and the links the feed
     * item carries.
     */
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val item = adapter.getItem(position)

            // only rows that carry a feed item react to clicks
            if (item.type == 0) {
                // Marks rows read up to the tapped item's creation date before navigating, so this
                // also runs when the visibility check below returns early.
                adapter.markRead(item.item!!.dateCreated)
                val feedItem = item.item!!
                val ntype = feedItem.notificationType
                // Follow notifications, and items with no referred items, skip to the section-link
                // or action-URL handling in the else branch.
                if (ntype != NotificationType.TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                    if (!activity.isVisible) return
                    // The magazine link is preferred and the community link is only the fallback,
                    // so an item with both opens the magazine.
                    var commentary = feedItem.magazineSectionLink
                    if (commentary == null) commentary = feedItem.communitySectionLink
                    // For an add with a link, the section opens first. For an ungrouped item, the
                    // first referred item then opens in that section 500 ms later.
                    if (ntype == NotificationType.TYPE_ADD && commentary != null && item.item!!.hasReferredByItems()) {
                        SectionLinkOpener.create(commentary).open(activity, "notification_list")
                        if (!feedItem.grouped) {
                            val section = FlipboardManager.instance.feedManager.getSectionForLink(commentary)
                            val referredFeedItem: ValidItem<FeedItem>? = item.item?.referredByItems?.get(0)?.toValidItem()

                            referredFeedItem?.let { referredItem ->
                                // open the referred item shortly after the section
                                FlipboardManager.instance.postDelayed(500) {
                                    ItemOpener.open(referredItem, section, 0, null, activity, false, null, "notification_list")
                                }
                            }
                        }
                    } else if ((ntype == NotificationType.TYPE_ADD || ntype == NotificationType.TYPE_ACCEPTED_YOUR_INVITE) && commentary != null) {
                        SectionLinkOpener.create(commentary).open(activity, "notification_list")
                    } else {
                        // Milestone and stats notifications with an action URL go to the URL
                        // handler. Every other case opens the first referred item in the
                        // notifications section field, because the local section above is scoped
                        // to the other branch.
                        if (feedItem.actionURL != null && (ntype == NotificationType.MILESTONE || ntype == NotificationType.STATS)) {
                            val uri = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUri(activity, uri, "notification_list", null)
                        } else {
                            ActivityNavigator.openItem(activity, section, feedItem.referredByItems?.get(0),
                                "notification_list", false, true, feedItem.authorDisplayName)
                        }
                    }
                } else {
                    val sectionLinks = feedItem.sectionLinks
                    // Only the first section link is opened when several are present.
                    if (!sectionLinks.isNullOrEmpty()) {
                        feedItem.sectionLinks?.firstOrNull()?.let {
                            val link = SectionLinkOpener.create(it)
                            link.open(activity, "notification_list")
                        }
                    } else {
                        if (feedItem.actionURL != null) {
                            // A failure while parsing or handling the URL is logged as non-fatal
                            // together with the URL and is not rethrown, so the click does nothing
                            // further.
                            try {
                                val uri = Uri.parse(feedItem.actionURL)
                                FlipboardUrlHandler.handleUri(activity, uri, "notification_list", null)
                            } catch (e: Exception) {
                                CrashReporter.logNonFatal(e, feedItem.actionURL)
                            }

                        }
                    }
                }
            }
        }
    }
    /**
     * Set on every populateItems call from its hasNewItems argument, so the hint only shows after
     * a fetch that ended with items.
     */
    private var needsRefresh: Boolean = false
    private val swipeRefresh: SwipeRefreshLayout
    private val listView: ListView
    /**
     * Kept so cancelSubscription can stop section events from updating the list.
     */
    private var disposable: Disposable? = null

    init {
        val view = activity.layoutInflater.inflate(R.layout.notifications_view, container, false)
        val empty = view.findViewById<View>(R.id.empty)
        view.findViewById<View>(R.id.notifications_description).setOnClickListener { view -> onSectionLinkClick(view) }
        swipeRefresh = view.findViewById(R.id.swipe_container) as SwipeRefreshLayout
        listView = view.findViewById(R.id.notifications_list) as ListView
        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener { fetchNotifications() }
        swipeRefresh.setColorSchemeResources(R.color.brand_refresh_colors)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        // The empty view only appears when populateItems hands the adapter zero rows, which
        // happens when online, not updating and at the end of the feed.
        listView.emptyView = empty
        view.findViewById<View>(R.id.notification_push_settings_cta).setOnClickListener { view -> onPushSettingsClick(view) }
        view.findViewById<View>(R.id.notifications_refresh_button).setOnClickListener { view -> onRefreshClick(view) }
        container.addView(view)

        // Only fetch start, fetch end and error events reach onSectionEvent. ErrorHandler receives
        // any stream error.
        section?.let { section ->
            disposable = section.itemEventBus.events().bindTo(container)
                    .filter { isResultEvent(it) }
                    .applySchedulers()
                    .doOnNext { onSectionEvent(section, it) }
                    .subscribeWith(ErrorHandler())
        }
    }

    private fun onSectionLinkClick(view: View) {
        ActivityNavigator.openSection(activity, FlipboardManager.instance.feedManager.mainSection, "notification")
    }

    private fun onPushSettingsClick(view: View) {
        FLPreferenceActivity.startWithTargetScreen(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
    }

    private fun onRefreshClick(view: View) {
        fetchNotifications()
    }

    private fun isResultEvent(e: Section.SectionEvent): Boolean {
        return e is Section.SectionEvent.FetchStarted || e is Section.SectionEvent.FetchEnded || e is Section.SectionEvent.Error
    }

    private fun onSectionEvent(section: Section, e: Section.SectionEvent) {
        if (e is Section.SectionEvent.FetchStarted) {
            // Load-more fetches leave the spinner alone, so only a full refresh shows it.
            if (!e.isLoadMore) {
                setRefreshing(true)
            }
        } else if (e is Section.SectionEvent.FetchEnded) {
            val items = section.items
            // A fetch that ends with items processes them as notifications and clears the unread
            // count. Passing dirty as true then triggers the hint.
            val dirty = if (items.isNotEmpty()) {
                FlipboardManager.instance.processNotifications(section, items)
                FlipboardManager.instance.feedManager.setUnreadCount(0)
                true
            } else {
                false
            }
            populateItems(section, dirty)
            setRefreshing(false)
        } else {
            // Error events redraw the current items without the new-items flag and stop the
            // spinner.
            populateItems(section, false)
            setRefreshing(false)
        }
    }

    private fun showHintIfNeeded() {
        if (needsRefresh) {
            HintHelper.showHint(activity)
        }
    }

    /**
     * If refreshSection returns false the spinner is stopped at once. populateItems runs either
     * way, so cached items or a placeholder show while any fetch runs.
     */
    private fun fetchNotifications() {
        section?.let { section ->
            if (!FeedUpdater.refreshSection(section, false, false, AppConfig.getConfig().notificationFetchLimitOverride)) {
                setRefreshing(false)
            }
            populateItems(section, false)
        }
    }

    private fun populateItems(section: Section, hasNewItems: Boolean) {
        // Drops items the feed manager filters out, then drops items whose text is null or empty.
        var items: List<FeedItem> = section.items.filter { !FlipboardManager.instance.feedManager.isFiltered(it, true) }
        items = items.filter {
            it.text?.isNotEmpty() ?: false
        }
        var notificationItems = items.map { NotificationItem.fromFeedItem(it) }

        // Loading is checked before empty. Example: no rows while updating gives one loading
        // placeholder. No rows while offline gives one empty placeholder. Five rows, online and
        // not at the end of the feed gives six rows, ending in a loading placeholder.
        val loading = notificationItems.isEmpty() && section.isUpdating
        val empty = notificationItems.isEmpty() && !FlipboardManager.instance.networkManager.isConnected()
        notificationItems = when {
            loading -> listOf(NotificationItem.placeholderLoading())
            empty -> listOf(NotificationItem.placeholderEmpty())
            !section.isEof() && FlipboardManager.instance.networkManager.isConnected() -> {
                notificationItems + NotificationItem.placeholderLoading()
            }
            else -> notificationItems
        }
        adapter.setItems(notificationItems)
        needsRefresh = hasNewItems
        showHintIfNeeded()
    }

    /**
     * Ignores both arguments. It checks the hint, logs an enter event for the recent-notifications
     * screen, then starts a fetch.
     */
    override fun bind(url: String, cachedContent: String) {
        showHintIfNeeded()

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "notification_recent").submit()
        fetchNotifications()
    }

    override fun reset() {
        // Marks rows read up to the newest item's date. It does nothing when there is no section
        // or the section has no items.
        val latestDate = section?.items?.firstOrNull()?.dateCreated ?: return
        adapter.markRead(latestDate)
    }

    override val view: View get() {
        return container
    }

    fun getVisibleItems(): List<FeedItem> {
        // subList excludes its end index, so one is added to include the last visible row; both positions
        // come from the list view and may include placeholder rows.
        return adapter.items().subList(listView.firstVisiblePosition, listView.lastVisiblePosition + 1)
    }

    /**
     * After this call, fetch events no longer update the list or the spinner. Later refreshes
     * still call FeedUpdater.
     */
    fun cancelSubscription() {
        disposable?.dispose()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    /**
     * Also called from onSectionEvent and fetchNotifications, so it can be overridden by the next
     * event.
     */
    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }
}
