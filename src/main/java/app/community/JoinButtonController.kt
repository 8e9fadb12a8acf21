/*
 * Builds a join/leave toggle button for a group section and keeps its look in step with
 * membership. A tap goes one of three ways: users who must log in are sent to login and, on
 * success, the button is redrawn from the user's fetched communities; members get a leave
 * confirmation dialog; everyone else gets the join bottom sheet from GroupJoinDialogs. While
 * attached, the button listens for MembershipChanged notifications for this section, which the
 * join sheet posts, and redraws from section.meta.isMember. Leaving calls the unjoin API, clears
 * the flag, redraws directly and logs both the tap and the outcome.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads.AuthResult
import util.bindTo
import app.res.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserRequest
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import androidx.fragment.app.DialogFragment
import flipboard.service.getTitle
import flipboard.service.getMeta

class JoinButtonController(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {

    /**
     * Inflated without a parent, so the caller must add it to its own layout; attaching it is also
     * what starts the membership listener set up in init.
     */
    val joinButton: TextView = LayoutInflater.from(activity).inflate(R.layout.join_button, null) as TextView

    /**
     * Background and label always change together: true gives the joined background and label,
     * false the join ones.
     */
    private fun updateButton(following: Boolean) {
        val background = if (following) R.drawable.joined_button_background else R.drawable.join_button_background
        joinButton.setBackgroundResource(background)

        val text = if (following) {
            R.string.joined_group
        } else {
            R.string.join_group
        }
        joinButton.setText(activity.resources.getString(text))
    }

    init {
        // Draws the starting state from the cached flag before any event arrives.
        updateButton(section.meta.isMember)
        joinButton.setOnClickListener {
            if (AuthResult.isLoginRequired()) {
                val requestCode = 1337
                AccountLoginActivity.startForResult(
                    activity = activity,
                    navFrom = "group",
                    requestCode = requestCode
                ) { loginResult ->
                    if (loginResult.success) {
                        // After login the communities are fetched on the io scheduler and handled
                        // on the main thread, where updateMembership redraws the button; a null
                        // list counts as empty, so the button shows join. section.meta.isMember
                        // itself is not changed on this path.
                        val communities = FlipboardManager.instance.flapClient.api.getCommunities(FlipboardManager.instance.user.uid)
                        communities.subscribeOnIo().observeOnMain()
                            .doOnNext { updateMembership(section, it.communities.orEmpty()) }
                            .subscribe(ErrorHandler())
                    }
                }
            } else if (section.meta.isMember) {
                showLeaveDialog(section)
            } else {
                openJoinPrompt(section)
            }
        }

        // A new subscription is made on each attach and tied to the button through bindTo; the
        // detach callback does nothing.
        val attachObserver = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Only MembershipChanged events whose section contains this section's remote id
                // pass; the redraw reads the flag, so whoever posts must set it first.
                Section.globalEvents.events().bindTo(joinButton)
                    .observeOnMain()
                    .filter { it is Section.SectionNotification.MembershipChanged && it.section.containsRemoteId(section.remoteId) }
                    .doOnNext { updateButton(section.meta.isMember) }
                    .subscribe(ErrorHandler())
            }

            override fun onViewDetachedFromWindow(view: View) {
            }
        }
        joinButton.addOnAttachStateChangeListener(attachObserver)
    }

    private fun showLeaveDialog(section: Section) {
        val message = activity.resources.getString(R.string.leave_group_text)
        val finalMessage = StringFormatter.format(message, section.getTitle())
        val dialog = ListDialogFragment()
        dialog.setTitle((R.string.leave_group_title))
        dialog.setMessage(finalMessage)
        dialog.setNegativeButton((R.string.cancel))
        dialog.setPositiveButton((R.string.leave_group_confirm))
        // Passing this controller lets the callback redraw the button and read navFrom and
        // activity, which a nested class may use even though they are private.
        dialog.setListener(LeaveDialogCallback(section, this, dialog))
        dialog.show(activity, "leave_community_group")
        val show = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        show.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        show.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        show.set(UsageEvent.CommonEventData.nav_from, navFrom)
        show.submit()
    }

    private fun openJoinPrompt(section: Section) {
        GroupJoinDialogs.showJoinSheet(activity, section, navFrom)
    }

    private fun updateMembership(section: Section, communities: List<Magazine>) {
        // The section is matched by magazineTarget, falling back to joinTarget when that is null;
        // with magazineTarget null and joinTarget T, the user counts as a member only if some
        // fetched community's magazineTarget equals T.
        val target = section.getMeta().magazineTarget ?: section.getMeta().joinTarget
        val isMember = communities.any { it.magazineTarget == target }
        updateButton(isMember)
    }

    class LeaveDialogCallback(
        private val section: Section,
        private val controller: JoinButtonController,
        private val dialog: ListDialogFragment
    ) : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            val unfollow = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            unfollow.set(UsageEvent.CommonEventData.method, "tap_leave")
            unfollow.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            unfollow.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            unfollow.set(UsageEvent.CommonEventData.nav_from, controller.navFrom)
            unfollow.submit()
            // success is captured by the lambdas below: doOnNext sets it, and doFinally, which
            // runs after either success or error, reports it as 1 or 0.
            var success = false
            FlipboardManager.instance.flapClient.api.unjoinCommunity(section.meta.joinTarget)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .bindTo(controller.activity)
                .observeOnMain()
                .doOnNext {
                    // On success the flag is cleared and the button redrawn directly; no
                    // MembershipChanged notification is posted on this path.
                    success = true
                    section.meta.isMember = false
                    controller.updateButton(false)
                    ActivityEvents.eventBus.post(UserRequest(FlipboardManager.instance.user))
                }
                .doOnError {
                    // this.dialog is the stored ListDialogFragment, not the onPositiveClick
                    // parameter, because this inside the lambda is the callback.
                    controller.activity.dialogHelper.showError(this.dialog.requireContext().getString((R.string.well_oops_something_went_wrong)))
                }
                .doFinally {
                    val unfollowAction = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                    unfollowAction.set(UsageEvent.CommonEventData.type, section.feedType)
                    unfollowAction.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    unfollowAction.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                    unfollowAction.set(UsageEvent.CommonEventData.nav_from, controller.navFrom)
                    unfollowAction.submit()
                }
                .subscribe(ErrorHandler())
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            // Cancelling only logs the tap; no request is made and the button stays as it is.
            val cancel = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            cancel.set(UsageEvent.CommonEventData.method, "tap_cancel")
            cancel.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            cancel.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            cancel.set(UsageEvent.CommonEventData.nav_from, controller.navFrom)
            cancel.submit()
        }
    }
}
