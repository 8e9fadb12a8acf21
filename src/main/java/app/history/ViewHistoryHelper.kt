/*
 * Helpers for view history: they derive the title and author stored with each row, insert rows off
 * the main thread, clear history after a confirmation dialog and show the history tooltips. Three
 * preference flags tie these together. view_history_has_items is set true after an insert and
 * false after a clear, while view_history_edu_seen and view_history_home_edu_seen record which
 * tooltips were seen. Tooltips appear only when history has items and their flag is unset; they
 * show as a local popover when the config disables the comms API, and through UserCommsManager
 * otherwise.
 */
package app.history

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.view.View
import flipboard.gui.PopoverWindow
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads.UserCommsManager
import app.ads.ViewContextUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.res.AppStrings
import util.ColorUtils

object ViewHistoryHelper {
    /**
     * Uses the author's section link title when the item implements AuthorInterface and has such a
     * link. In every other case, including a null title, it falls back to the item's source
     * domain.
     */
    fun getAuthorName(validItem: ValidItem<FeedItem>): String? {
        val authorInterface = if (validItem is AuthorInterface) validItem as AuthorInterface else null
        var authorName: String? = null
        if (authorInterface != null) {
            val sectionLink = authorInterface.authorSectionLink
            if (sectionLink != null) {
                authorName = sectionLink.title
            }
        }
        return authorName ?: validItem.sourceDomain
    }

    /**
     * Covers the same three types that fromFeedItem accepts; any other type gives null.
     */
    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        return when (validItem) {
            is PostItem -> {
                validItem.title
            }
            is SectionLinkItem -> {
                validItem.title
            }
            is VideoItem -> {
                validItem.title
            }
            else -> null
        }
    }

    /**
     * Returns true whenever the home tooltip is due, whether it is shown locally or handed to
     * UserCommsManager, and false when it is not due.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        if (shouldShowHomeEdu) {
            if (AppConfig.getConfig().disableUserCommsApi) {
                showTooltip(AppStrings.history_profile_tab_tooltip_text, UsageEvent.ItemType.history_profile_tab_tooltip, anchorView)
            } else {
                // The first lambda clears both seen flags, and the second marks only the home
                // tooltip as seen.
                UserCommsManager.showUserComm(ViewContextUtils.getActivity(anchorView), "history_profile_tab_tooltip", anchorView, null, null, {
                    val editor = FlipboardPrefs.getPreferences().edit()
                    editor.remove("view_history_edu_seen")
                    editor.remove("view_history_home_edu_seen")
                    editor.apply()
                }, { setHomeEduSeen() })
            }
            return true
        }
        return false
    }

    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu) {
            if (AppConfig.getConfig().disableUserCommsApi) {
                showTooltip(AppStrings.history_tooltip_text, UsageEvent.ItemType.history_tooltip, anchorView)
                // Marked as seen as soon as the popover is scheduled, because showTooltip posts
                // the actual display for later.
                setEduSeen()
            } else {
                UserCommsManager.showUserComm(ViewContextUtils.getActivity(anchorView), "history_tooltip", anchorView, null, null, {
                    val editor = FlipboardPrefs.getPreferences().edit()
                    editor.remove("view_history_edu_seen")
                    editor.remove("view_history_home_edu_seen")
                    editor.apply()
                }, { setEduSeen() })
            }
        }
    }

    fun showClearConfirmation(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        }.submit()
        // Cancel does nothing. Confirming runs onClearCallback on the dialog's thread before the
        // clear is queued.
        MaterialAlertDialogBuilder(context)
                .setTitle(AppStrings.clear_view_history_title)
                .setMessage(AppStrings.clear_view_history_message)
                .setNegativeButton(AppStrings.cancel, null)
                .setPositiveButton(AppStrings.clear) { _: DialogInterface?, _: Int ->
                    onClearCallback()
                    // Room does not allow clearAllTables on the main thread, so it runs in the
                    // background together with the has_items reset. It empties every table of this
                    // database.
                    FlipboardManager.instance.runInBackground {
                        historyDatabase.clearAllTables()
                        FlipboardPrefs.getPreferences().edit().putBoolean("view_history_has_items", false).apply()
                    }
                    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
                        set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
                    }.submit()
                }
                .show()
    }

    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // GlobalScope.launch runs on Dispatchers.Default and is not tied to any screen. has_items
        // is set only after an accepted item has been inserted.
        GlobalScope.launch {
            val result = ViewHistoryEntity.fromFeedItem(item)
            if (result != null) {
                ViewHistoryDatabase.instance.getViewHistoryDao().insert(result)
                FlipboardPrefs.getPreferences().edit().putBoolean("view_history_has_items", true).apply()
            }
        }
    }

    fun getViewHistorySection(context: Context): Section {
        // The synthetic section is made when it is not followed.
        return FlipboardManager.instance.user.findSection("flipboard/synthetic/view_history", null, context.getString(AppStrings.view_history_section_title), null, null, false)
    }

    private val shouldShowEdu: Boolean
        /**
         * For example, edu_seen false with has_items true gives true, while edu_seen true or no
         * items gives false.
         */
        private get() = !FlipboardPrefs.getPreferences().getBoolean("view_history_edu_seen", false) && FlipboardPrefs.getPreferences().getBoolean("view_history_has_items", false)
    private val shouldShowHomeEdu: Boolean
        /**
         * Also requires the home flag to be unset, so once the general tooltip is seen the home
         * tooltip never shows either.
         */
        private get() = shouldShowEdu && !FlipboardPrefs.getPreferences().getBoolean("view_history_home_edu_seen", false)

    private fun setEduSeen() {
        val editor = FlipboardPrefs.getPreferences().edit()
        editor.putBoolean("view_history_edu_seen", true)
        editor.apply()
    }

    private fun showTooltip(popoverLayout: Int, type: UsageEvent.ItemType, anchorView: View) {
        var startTime: Long? = null
        val context = anchorView.context
        // post defers building the popover to the anchor's message queue, so this method returns
        // before anything is shown.
        anchorView.post {
            val popover = PopoverWindow(context, anchorView, PopoverWindow.Orientation.VERTICAL, true, ColorUtils.getColor(context, android.R.color.transparent), popoverLayout, null, true,
                    fun() {
                        // Dismissing either tooltip marks the home tooltip as seen, whatever type
                        // was passed.
                        setHomeEduSeen()
                        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                        exitEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.tooltip
                        exitEvent[UsageEvent.CommonEventData.item_type] = type
                        // startTime is set only after show, so the exit event carries time_spent
                        // only once that assignment has run.
                        startTime?.let {
                            exitEvent[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - it
                        }
                        exitEvent.submit(false)
                    })
            popover.setOutsideTouchable(true)
            popover.closeOnAnchorTouch = true
            popover.show()
            startTime = System.currentTimeMillis()
            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
            event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.tooltip
            event[UsageEvent.CommonEventData.item_type] = type
            event.submit(false)
        }
    }

    private fun setHomeEduSeen() {
        val editor = FlipboardPrefs.getPreferences().edit()
        editor.putBoolean("view_history_home_edu_seen", true)
        editor.apply()
    }
}
