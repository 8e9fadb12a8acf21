/*
 * Logs usage events for a section's edit tap and shows the section's members in the activity's
 * bottom sheet. Opening the sheet turns off back handling through setBackPressedState, and the
 * dismiss listener restores it, so the two stay paired. Opening also submits a fast switcher tap
 * and a click event carrying the section's feed type and id.
 */
package app.ads2

import com.flipboard.bottomsheet.BottomSheetLayout
import app.community.GroupContributorsView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.AdUsageTracker
import flipboard.service.sectionId

object SectionMenuHelper {
  /**
   * Topic ids go into target_id as one comma-joined string, e.g. ids a and b give "a,b". With null
   * topics the field is left unset.
   */
  fun logTopicEdit(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
    val editTap = AdUsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
    editTap.set(UsageEvent.CommonEventData.nav_from, navFrom)
    topics?.let {
      editTap.set(UsageEvent.CommonEventData.target_id, it.joinToString(",") { topic -> topic.remoteid })
    }
    editTap.submit()
  }

  fun showMembersSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheet = activity.bottomSheet
    // The sheet peeks at two thirds of the layout's height, e.g. 600 px when the layout is 900 px
    // tall.
    bottomSheet.setPeekSheetTranslation(bottomSheet.height * 2f / 3f)
    val contributorsView = GroupContributorsView(activity, section)
    bottomSheet.showWithSheetView(contributorsView.contentView)
    bottomSheet.addOnSheetDismissedListener { layout -> onSheetDismiss(activity, layout) }
    activity.setBackPressedState(false, false)
    submitFastSwitcherTap(section)

    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.method, "view_all_members")
    event.set(UsageEvent.CommonEventData.type, section.feedType)
    event.set(UsageEvent.CommonEventData.section_id, section.sectionId)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.submit()
  }

  /** The section's contributors: its members sheet. */
  fun showContributors(activity: FlipboardActivity, section: Section, navFrom: String) = showMembersSheet(activity, section, navFrom)

  /**
   * Dismissal restores the back state that showMembersSheet turned off.
   */
  private fun onSheetDismiss(activity: FlipboardActivity, l: BottomSheetLayout) {
    activity.restoreBackState()
  }

  private fun submitFastSwitcherTap(section: Section) {
    val event = AdUsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section)
    event.submit()
  }
}
