/*
 * Runs the group join flow: a prompt dialog whose confirm button opens a bottom sheet, and the
 * sheet's confirm action that marks the section as joined. Each dialog path logs usage events
 * tagged with the section's remote id and a navFrom value. Callers such as JoinButtonController
 * can also open the sheet directly, skipping the prompt. On confirm, the member flag is set first
 * and only then are events broadcast, so listeners see the new state.
 */
package app.community

import app.res.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserRequest
import flipboard.toolbox.usage.UsageEvent
import androidx.fragment.app.DialogFragment
import util.AppBundleUtils
import flipboard.service.getTitle

object GroupJoinDialogs {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = ListDialogFragment()
        dialog.setMessage(activity.getString((R.string.join_group_text), section.getTitle()))
        dialog.setPositiveButton((R.string.join_group))
        dialog.setNegativeButton((R.string.maybe_later))
        // The callback keeps the fragment so it can reach the hosting activity when the positive
        // button is tapped.
        dialog.setListener(JoinPromptCallback(dialog, section, navFrom))
        // The display event is submitted right after show(), so it is logged whether or not the
        // user ever answers the prompt.
        dialog.show(activity, "join_group_prompt")
        val join = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        join.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        join.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        join.set(UsageEvent.CommonEventData.nav_from, navFrom)
        join.submit()
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        sheet.setContentView(JoinSheetView(activity, section, navFrom, JoinConfirmAction(sheet, section)).build())
        // Setting the peek height to the full screen height lets the collapsed sheet open as tall
        // as its content allows instead of at a partial height.
        sheet.behavior.peekHeight = AppBundleUtils.screenHeight()
        sheet.show()
    }

    class JoinPromptCallback(
        private val fragment: ListDialogFragment,
        private val section: Section,
        private val navFrom: String
    ) : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // The sheet is opened with navFrom fixed to the prompt's own type, so it is attributed
            // to this prompt; the caller's navFrom still goes into the click event below.
            showJoinSheet(fragment.context as FlipboardActivity, section, "join_group_prompt")
            val join = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            join.set(UsageEvent.CommonEventData.method, "tap_join")
            join.set(UsageEvent.CommonEventData.type, "join_group_prompt")
            join.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            join.set(UsageEvent.CommonEventData.nav_from, navFrom)
            join.submit()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            val cancel = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            cancel.set(UsageEvent.CommonEventData.method, "tap_maybe_later")
            cancel.set(UsageEvent.CommonEventData.type, "join_group_prompt")
            cancel.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            cancel.set(UsageEvent.CommonEventData.nav_from, navFrom)
            cancel.submit()
        }
    }

    private class JoinConfirmAction(
        private val dialog: BottomSheetDialog,
        private val section: Section
    ) : () -> Unit {
        override fun invoke() {
            dialog.dismiss()
            // The member flag is set before the MembershipChanged post so that listeners, such as
            // JoinButtonController, read the new value when they redraw; a UserRequest for the
            // current user is then posted on the activity event bus.
            section.meta.isMember = true
            Section.globalEvents.post(Section.SectionNotification.MembershipChanged(section))
            ActivityEvents.eventBus.post(UserRequest(FlipboardManager.instance.user))
        }
    }
}
