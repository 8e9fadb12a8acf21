/*
 * Every method starts from UsageEvent.create and adds fields with chained set calls. Most go
 * through createEvent, which adds the section, item and service fields only when they are present.
 * trackLaunch and createShareEvent build their events directly and pass their values to set even
 * when null.
 */
package usage

import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Builds the usage events about sections, items and ads, filled with the ids they are about. The
 * create functions return the event for the caller to add to and submit; the others submit it.
 */
object AdUsageTracker {

    /** An event in [section], about [item] from [service] when given, on page [pageNum] (-1 for none). */
    @JvmStatic
    @JvmOverloads
    fun createEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null,
        pageNum: Int = -1
    ): UsageEvent {
        // create takes the action first and the category second, the reverse of this method's
        // parameter order.
        val event = UsageEvent.create(action, category)
        section?.let { event.set(CommonEventData.section_id, it.remoteId) }
        if (item != null) {
            event.set(CommonEventData.item_id, item.id)
            event.set(CommonEventData.item_type, item.type)
            event.set(CommonEventData.url, item.sourceURL)
            // partner_id is set only when the item has one, while the item's id, type and URL are
            // always passed.
            item.partnerID?.let { event.set(CommonEventData.partner_id, it) }
        }
        service?.let { event.set(CommonEventData.service, it) }
        // Negative page numbers, including the default -1, leave page_num unset, while 0 is
        // recorded.
        if (pageNum >= 0) {
            event.set(CommonEventData.page_num, pageNum)
        }
        return event
    }

    /** A share of the section (or page) [sectionId] from [navFrom]. */
    fun createShareEvent(sectionId: String?, navFrom: String?): UsageEvent =
        UsageEvent.create(EventAction.share, EventCategory.item)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.nav_from, navFrom)

    /** The app opened from [intent] (a widget's launch), onto [sectionId] and the item [itemId] at [url]. */
    fun trackLaunch(intent: Intent, sectionId: String?, itemId: String?, url: String?) {
        // nav_from comes from the intent's launch_from extra and is null when the intent has none.
        UsageEvent.create(EventAction.open_flipboard, EventCategory.general)
            .set(CommonEventData.nav_from, intent.getStringExtra("launch_from"))
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.url, url)
            .submit()
    }

    /** [ad] placed at [position] in [section], [index] among the ads and dividers, [drift] places from where it was asked. */
    fun trackPlacement(section: Section, index: Int, position: Int, drift: Int, ad: Ad) {
        // Built on createEvent with no item, so only section_id comes first, then the placement
        // fields; type is the string ad_placement.
        createEvent(EventCategory.section, EventAction.display, section)
            .set(CommonEventData.type, "ad_placement")
            .set(CommonEventData.ad_id, ad.ad_id)
            .set(CommonEventData.ad_type, ad.ad_type)
            .set(CommonEventData.placement_index, index)
            .set(CommonEventData.position, position)
            .set(CommonEventData.drift, drift)
            .submit()
    }

    /** [trackPlacement] and [createEvent] under the names the flip view's pages use. */
    fun trackAdPlacement(section: Section, index: Int, position: Int, drift: Int, ad: Ad) = trackPlacement(section, index, position, drift, ad)

    /**
     * Shorter form with no item, service or page number.
     */
    fun create(category: EventCategory, action: EventAction, section: Section?): UsageEvent = createEvent(category, action, section)

    /**
     * Default arguments give Kotlin callers opened_from_content false and no original filter;
     * without JvmOverloads, Java callers must pass every argument.
     */
    fun submitItemClickEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        method: String?,
        filter: String?,
        openedFromContent: Boolean = false,
        originalFilter: UsageEvent.Filter? = null
    ) {
        // filter falls back to the name of originalFilter when filter is null, and it stays null
        // when both are null.
        createEvent(EventCategory.item, EventAction.click, section, item)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .set(CommonEventData.filter, filter ?: originalFilter?.name)
            .set(CommonEventData.opened_from_content, openedFromContent)
            .submit()
    }

    fun submitItemViewEvent(
        item: FeedItem,
        section: Section?,
        promoted: Boolean,
        viewCount: Int,
        numberItems: Int,
        timeSpent: Long,
        navFrom: String?,
        method: String?,
        openedFromContent: Boolean = false,
        originalFilter: UsageEvent.Filter? = null
    ) {
        // Unlike the click event, the filter here comes only from originalFilter.
        createEvent(EventCategory.item, EventAction.viewed, section, item)
            .set(CommonEventData.promoted, promoted)
            .set(CommonEventData.view_count, viewCount)
            .set(CommonEventData.number_items, numberItems)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .set(CommonEventData.filter, originalFilter?.name)
            .set(CommonEventData.opened_from_content, openedFromContent)
            .submit()
    }
}
