/*
 * A sealed base with two subclasses lets receivers of the one shared bus tell a sign-in to an
 * existing account from a new account. The pending check reads a single boolean preference and
 * gives false when it was never written. trackSkip submits a first-launch exit usage event with
 * success 0.
 */
package events

import bus.EventBus
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/** A sign-in or sign-up finished. */
sealed class LoginEvent

class ExistingAccountLoginEvent : LoginEvent()

class AccountCreatedEvent : LoginEvent()

/** The sign-in flow's events, and what it keeps between two runs of the flow. */
object LoginEvents {
    val eventBus = EventBus<LoginEvent>()

    /** An account was made but its details (name, username, avatar) were not yet saved. */
    fun hasPendingAccountDetails(): Boolean =
        FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)

    fun trackSkip(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, 0)
            .submit()
    }
}
