/*
 * Counts how one section is used while it is on screen and reports it as usage events. start sends
 * an enter event and opens a timed span; pause and resume close and reopen spans, adding their
 * length to timeSpent. stop closes the last span and sends an exit event with the time, the
 * distinct item ids seen, the items opened and the ad placements. startedAt doubles as the
 * tracking flag, holding -1 between stop and the next start. Enter and exit events share their
 * common fields through sectionEvent.
 */
package flipboard.gui.section

import android.os.SystemClock
import bus.EventBus
import feed.adapter.ItemListUtils
import feed.adapter.ListItem
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

/**
 * Usage of one section while it is on screen: a section enter event when tracking starts and an
 * exit event with the time spent, items seen, items opened and ads placed when it stops.
 */
class SectionViewUsageTracker(
    private val isNgl: Boolean,
    private val isInHomeCarousel: Boolean = false,
    private val parentSection: Section? = null,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val navFromFilter: UsageEvent.Filter? = null
) {
    /**
     * Milliseconds summed over closed spans; the running span is added only when pause closes it.
     */
    var timeSpent = 0L
    /**
     * Raised by callers and sent as tap_count.
     */
    var itemsOpened = 0
    var isPaused = false
        private set
    /**
     * Start of the running span in elapsedRealtime milliseconds, which wall-clock changes do not
     * move; -1 while not tracking.
     */
    private var startedAt = -1L
    private var items: List<FeedItem> = emptyList()
    private var itemsLoaded = false
    private var adsPlaced = 0
    /**
     * A set, so an item seen again, or reported by several of the methods below, counts once in
     * number_items.
     */
    private val viewedIds = HashSet<String>()
    /**
     * Set by trackFilter; it takes precedence over navFromFilter in every event sent afterwards.
     */
    private var filter: UsageEvent.Filter? = null

    fun isTracking() = startedAt >= 0

    fun isActive() = isTracking() && !isPaused

    /**
     * Resets every counter; trackSection calls stop first so the previous view is reported before
     * that.
     */
    fun start(section: Section, navFrom: String?) {
        startedAt = SystemClock.elapsedRealtime()
        isPaused = false
        timeSpent = 0
        itemsOpened = 0
        adsPlaced = 0
        viewedIds.clear()
        sectionEvent(UsageEvent.EventAction.enter, section, navFrom).submit()
    }

    fun pause() {
        if (isActive()) {
            // For example, a span that starts at 10,000 and pauses at 13,500 adds 3,500 ms. The
            // isActive guard keeps a second pause from adding the same span again.
            timeSpent += SystemClock.elapsedRealtime() - startedAt
            isPaused = true
        }
    }

    fun resume() {
        // Only after a pause: resuming an active span would move startedAt forward and lose the
        // time run so far.
        if (isPaused) {
            startedAt = SystemClock.elapsedRealtime()
            isPaused = false
        }
    }

    fun stop(section: Section, navFrom: String?) {
        if (!isTracking()) return
        // Folds the running span into timeSpent; when already paused, it adds nothing.
        pause()
        sectionEvent(UsageEvent.EventAction.exit, section, navFrom)
            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
            .set(UsageEvent.CommonEventData.number_items, viewedIds.size)
            .set(UsageEvent.CommonEventData.tap_count, itemsOpened)
            .set(UsageEvent.CommonEventData.view_count, adsPlaced)
            .submit()
        // Back to not tracking, so a second stop sends no second exit event.
        startedAt = -1
        isPaused = false
    }

    /** A new section view after the app came back to the foreground. */
    fun trackSection(section: Section, navFrom: String?) {
        // Sends the exit event for the running view, if any, then an enter event that opens a new
        // one, both for the given section.
        stop(section, navFrom)
        start(section, navFrom)
    }

    fun trackAppState(section: Section, navFrom: String?) = trackSection(section, navFrom)

    fun trackFilter(filter: UsageEvent.Filter) {
        this.filter = filter
    }

    /** The items the list holds now; those on screen count as seen when they come through [updateItems]. */
    fun setItems(list: List<ListItem>, section: Section, key: String?) {
        // Replaces the stored items but adds nothing to viewedIds.
        items = ItemListUtils.feedItems(list)
    }

    fun updateItems(list: List<FeedItem>, section: Section, key: String?) {
        items = list
        // Items without an id are skipped.
        list.mapNotNullTo(viewedIds) { it.id }
    }

    fun setItemsLoaded(loaded: Boolean) {
        itemsLoaded = loaded
    }

    fun countAdPlacement() {
        adsPlaced++
    }

    /**
     * The ad itself is not used; like countAdPlacement, this only raises the count sent as
     * view_count.
     */
    fun trackAdSeen(ad: Ad) {
        adsPlaced++
    }

    fun trackItemsView(items: List<FeedItem>, parent: FeedItem?, section: Section, viewSource: String) =
        trackItemsViewed(items, parent, section, viewSource)

    fun trackItemsViewed(items: List<FeedItem>, parent: FeedItem?, section: Section, viewSource: String) {
        items.mapNotNullTo(viewedIds) { it.id }
    }

    /**
     * Sends its event at once and changes no counter.
     */
    fun trackContainerViewed(section: Section?, parent: FeedItem?, metric: String, viewSource: String) {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.item_id, parent?.id)
            .set(UsageEvent.CommonEventData.type, metric)
            .set(UsageEvent.CommonEventData.nav_from, viewSource)
            .submit()
    }

    fun trackItemDisplayed(section: Section, item: FeedItem, metric: String, viewSource: String, index: Int) {
        // Counts the item as seen as well as sending the display event.
        item.id?.let { viewedIds.add(it) }
        UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.type, metric)
            .set(UsageEvent.CommonEventData.nav_from, viewSource)
            .set(UsageEvent.CommonEventData.position, index)
            .submit()
    }

    /**
     * Fields shared by enter and exit. The referring section is navFromSection, else
     * parentSection. The filter is the one from trackFilter, else navFromFilter. method is set
     * only for the home carousel, and display_style is ngl or flip according to isNgl.
     */
    private fun sectionEvent(action: UsageEvent.EventAction, section: Section, navFrom: String?) =
        UsageEvent.create(action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.referring_section_id, (navFromSection ?: parentSection)?.remoteId)
            .set(UsageEvent.CommonEventData.item_id, navFromItem?.id)
            .set(UsageEvent.CommonEventData.filter, (filter ?: navFromFilter)?.name)
            .set(UsageEvent.CommonEventData.method, if (isInHomeCarousel) "home_carousel" else null)
            .set(UsageEvent.CommonEventData.display_style, if (isNgl) "ngl" else "flip")

    /**
     * One bus for the whole process, shared by every tracker; timeSpentEvents exposes it as an
     * Observable.
     */
    companion object {
        /** Time spent reading from a section, posted by whoever measured it (a custom tab, a detail view). */
        internal val events = EventBus<SectionTimeSpent>()

        internal fun timeSpentEvents(): Observable<SectionTimeSpent> = events.events()
    }
}
