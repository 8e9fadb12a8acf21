/*
 * Reads the user through the manager on every access, so a user change needs no reset here.
 * Sections come from the user's list when present, or else are made and remembered there; only the
 * notifications section is cached in this object.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** The feeds the app keeps beside the user's own sections: the notifications and the main feed; the count of unread notifications. */
class FeedManager {
    private val user: User get() = FlipboardManager.instance.user
    private var notifications: Section? = null

    /** The signed-in user's notifications, a section of the server's; none when signed out. */
    val notificationsSection: Section?
        get() {
            if (!user.isLoggedIn) return null
            // A section cached for another uid is replaced; the new one gets the current uid
            // written into its tocSection before it is cached.
            return notifications?.takeIf { it.userId == user.uid }
                ?: Section(NOTIFICATIONS_ID, "notifications", null, "flipboard", null, false).also { it.tocSection.userid = user.uid; notifications = it }
        }

    /** The cover stories, the feed every user has. */
    val mainSection: Section
        get() = user.findSection(Section.COVER_STORIES_ID) ?: user.rememberSection(Section(Section.COVER_STORIES_ID, "section", null, "flipboard", null, false))

    fun getSectionForLink(link: FeedSectionLink): Section = user.findSection(link.remoteid) ?: user.rememberSection(Section(link))

    fun setUnreadCount(count: Int) {
        user.notificationsCount = count
        // Posted after the count is set, so listeners read the new value from the user.
        ActivityEvents.eventBus.post(NotificationsUpdated(user))
    }

    /** Asks the server how many of the user's notifications are unread. */
    fun fetchUnreadCount() {
        // Runs on IO and updates on the main thread; an answer without success leaves the count as
        // it was.
        FlipboardManager.instance.flapClient.api.getUnreadCount("flipboard").subscribeOnIo().observeOnMain()
            .doOnNext { if (it.success) setUnreadCount(it.unreadCount) }
            .subscribe(ErrorHandler())
    }

    /** Whether [item] is left out of lists: hidden by the user, when [hidden] items are left out. */
    fun isFiltered(item: FeedItem, hidden: Boolean) = hidden && user.isItemHidden(item)

    companion object {
        const val NOTIFICATIONS_ID = "auth/flipboard/notifications"
    }
}
