/*
 * Counts started activities to tell foreground from background. The first start posts
 * Foregrounded, then every start posts an ActivityEvent. Background is posted only when the count
 * drops to zero with no custom tab shown, or when the tab is hidden with no activity started.
 * inBackground makes each transition post only once.
 */
package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import bus.EventBus
import io.reactivex.Observable

/**
 * The app's state as events: each activity that starts, the app coming to the foreground and going
 * to the background. The application registers it for its activities' lifecycle. A custom tab
 * shown over the app keeps the app in the foreground while its activities are stopped.
 */
object ActivityEvents : Application.ActivityLifecycleCallbacks {
    private val bus = EventBus<AppStateEvent>()
    private var startedActivities = 0
    private var customTabShown = false
    /**
     * Starts true, so the first activity start after launch posts Foregrounded.
     */
    private var inBackground = true

    val events: Observable<AppStateEvent> get() = bus.events()

    fun onCustomTabShown() {
        customTabShown = true
    }

    fun onCustomTabHidden() {
        customTabShown = false
        // Hiding the tab completes a move to the background that onActivityStopped held back.
        if (startedActivities == 0) {
            goToBackground()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (inBackground) {
            inBackground = false
            // Posted before the ActivityEvent, so subscribers see the foreground change first.
            bus.post(AppStateEvent.Foregrounded)
        }
        bus.post(AppStateEvent.ActivityEvent(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0 && !customTabShown) {
            goToBackground()
        }
    }

    private fun goToBackground() {
        // Prevents a second Background event when the tab is hidden after the app has already gone
        // to the background.
        if (!inBackground) {
            inBackground = true
            bus.post(AppStateEvent.Background)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    sealed class AppStateEvent {
        /** An activity of the app started. */
        class ActivityEvent(val activity: Activity) : AppStateEvent()

        /** The app came to the foreground. */
        object Foregrounded : AppStateEvent()

        /** The app went to the background. */
        object Background : AppStateEvent()
    }
}
