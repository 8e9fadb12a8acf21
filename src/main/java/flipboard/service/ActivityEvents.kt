package flipboard.service

import bus.EventBus

/**
 * The news of the user's state for every screen: the requests and answers of the user service
 * ([BaseUserService]) and the sections followed or unfollowed ([FollowingChanged]).
 */
class ActivityEvents private constructor() {
    companion object {
        @JvmField
        val eventBus = EventBus<Any>()

        init {
            // Following changes are told on the user's own bus; they go out on this one too.
            User.eventBus.events().subscribe { eventBus.post(it) }
        }
    }
}
