/*
 * Listens on the shared activity event stream for two event kinds and acts for the given activity.
 * A root topic section request starts smart magazine creation with the request's section, root
 * topic id and title. A notifications update passes the user's current notification count to the
 * callback. The stream goes through bindTo(activity) and applySchedulers before the handler runs.
 */
package flipboard.gui

import util.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.createSmartMagazine
import flipboard.service.ActivityEvents
import flipboard.service.BaseUserService
import flipboard.service.FlipboardManager
import flipboard.service.NotificationsUpdated
import flipboard.service.RootTopicSectionRequest
import util.applySchedulers

object NotificationsCountObserver {

    fun observeNotificationsCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        ActivityEvents.events()
                .filter {o -> isNotificationEvent(o) }
                .bindTo(activity)
                .applySchedulers()
                .doOnNext {event -> handleNotificationEvent(activity, onNotificationsCountChanged, event) }
                .subscribe()
    }

    private fun isNotificationEvent(event : BaseUserService) : Boolean {
        return (event is RootTopicSectionRequest || event is NotificationsUpdated)
    }

    private fun handleNotificationEvent(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit, event : BaseUserService) {
        // The count is read from the user object, not taken from the event.
        when(event) {
            is RootTopicSectionRequest -> createSmartMagazine(activity, event.section, event.rootTopicId, event.title)
            is NotificationsUpdated -> onNotificationsCountChanged(FlipboardManager.instance.user.notificationsCount)
            else -> {}
        }
    }
}
