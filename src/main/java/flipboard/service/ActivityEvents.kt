/*
 * Gives the app one shared event bus for user-service and following news. The companion creates
 * the bus and, once loaded, forwards every User bus event to it; events() narrows it to
 * BaseUserService posts, so ReportEvent and other posts are filtered out.
 */
package flipboard.service

import bus.EventBus

/**
 * The news of the user's state for every screen: the requests and answers of the user service
 * ([BaseUserService]) and the sections followed or unfollowed ([FollowingChanged]).
 */
class ActivityEvents private constructor() {
    /** An item was reported as being of [type] (a paywall...), so screens showing it can react. */
    class ReportEvent(val type: ReportType, val item: flipboard.model.FeedItem)

    enum class ReportType { REPORT_PAYWALL }

    companion object {
        @JvmField
        val eventBus = EventBus<Any>()

        /**
         * Runs when the companion first loads, so User's events reach eventBus only after
         * something touches ActivityEvents.
         */
        init {
            // Following changes are told on the user's own bus; they go out on this one too.
            User.eventBus.events().subscribe { eventBus.post(it) }
        }

        /** The user service's news, from [eventBus]. */
        @JvmStatic
        fun events(): io.reactivex.Observable<BaseUserService> = eventBus.events().ofType(BaseUserService::class.java)
    }
}
