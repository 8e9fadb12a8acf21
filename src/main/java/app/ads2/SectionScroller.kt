/*
 * Contract for a section's scrollable view, with a helper that offers to return the user to a
 * saved position after a scroll to the top. Depending on configuration, the helper either builds
 * its own snackbar and logs enter and exit user comm events, or passes the offer to
 * UserCommsManager.
 */
package app.ads2

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.res.AppStrings
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads.UserCommsManager
import app.ads.ViewContextUtils

interface SectionScroller {
  fun getSection(): Section?
  fun getItems(): List<FeedItem?>?
  fun isAtTop(): Boolean
  fun isEnabled(): Boolean

  fun scrollTo(position: Int)
  fun showResumeSnackbar()
  fun onViewReady(savedInstanceState: Bundle?)
  fun setActive(active: Boolean, animate: Boolean)
  fun onBackground()
  fun onDestroy()
  fun saveState(): Bundle?

  object ScrollSnackbarHelper {
    fun createResumeSnackbar(scroller: SectionScroller, anchor: View, position: Int): com.google.android.material.snackbar.Snackbar? {
      // Positions under the configured threshold get no offer, and the null result leaves callers
      // nothing to dismiss later.
      if (position >= AppConfig.getConfig().undoScrollToTopThreshold) {
        return if (AppConfig.getConfig().disableUserCommsApi) {
          // The callbacks capture undoClicked and shownAt. The exit event marks acceptance only if
          // the action was tapped, and time_spent is the milliseconds since showing, e.g. a
          // dismissal 2000 ms after showing logs 2000.
          var undoClicked = false
          val shownAt = System.currentTimeMillis()
          val snackbar = com.google.android.material.snackbar.Snackbar.make(anchor, AppStrings.continue_where_you_left_off, 3500)
              .addCallback(object : BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar>() {
                override fun onDismissed(snackbar: com.google.android.material.snackbar.Snackbar, event: Int) {
                  super.onDismissed(snackbar, event)
                  val event4 = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                  event4.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                  event4.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                  event4.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                  if (undoClicked) {
                    event4.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                  }
                  event4.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - shownAt)
                  event4.submit()
                }
              })
          snackbar.setAction(AppStrings.undo) { view: View? ->
            undoClicked = true
            scroller.scrollTo(position)
            snackbar.dismiss()
          }
          snackbar.show()
          val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
          event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
          event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
          event.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
          event.submit()
          snackbar
        } else {
          // User comms shows its own message, so no snackbar is returned and a later fetch has
          // nothing to dismiss.
          UserCommsManager.showUserComm(ViewContextUtils.findActivity(anchor), "continue_where_you_left_off_snackbar", anchor, { _, _ ->
            scroller.scrollTo(position)
          }, null, null, null)
          null
        }
      }
      return null
    }
  }
}
