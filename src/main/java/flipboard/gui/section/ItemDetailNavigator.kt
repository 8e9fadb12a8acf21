/*
 * Builds the sheets and dialogs that act on one feed item. The item menu offers share, hide, mute
 * and report. Report opens a list of reasons whose handlers, or a multi-select list, end in a
 * flag. Each flag goes to the server in the background with errors passed to ErrorHandler. The
 * local hide (the user's hidden items, the content filter, the section's change notice) and the
 * usage event happen at once. The several menu overloads all end in showItemMenu with the same
 * activity, anchor, item and section.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import app.ads.ActionListItemHolder
import app.ads.ActionSheet
import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.gui.SwipeDismissDialog
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.contentFilter
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import observers.ErrorHandler
import util.subscribeOnIo

/**
 * The item menus of the feeds: the overflow menu of an item (share, hide, mute, report), the
 * report options with their flag calls to the server, and the usage events they log.
 */
object ItemDetailNavigator {
    /** One reason in a multi-select report list: its title and the flag type sent to the server. */
    class ActionItemHolder(val title: String, val flagType: String)

    /**
     * The one view that item menus attach to; a later attach replaces it.
     */
    private var contentView: View? = null

    /** Item menus of [activity] are shown over [contentView] until the returned Disposable is disposed. */
    @JvmStatic
    fun attach(activity: FlipboardActivity, contentView: View): Disposable {
        setupContentView(activity, contentView)
        // Disposing clears the view only if it is still the one this call set, so disposing an old
        // attachment leaves a newer one in place.
        return Disposables.fromAction { if (this.contentView === contentView) this.contentView = null }
    }

    @JvmStatic
    fun setupContentView(activity: FlipboardActivity, contentView: View) {
        this.contentView = contentView
    }

    @JvmStatic
    @JvmOverloads
    fun showItemMenu(
        activity: FlipboardActivity,
        anchor: View?,
        item: FeedItem,
        section: Section,
        itemView: View? = null,
        contentView: View? = null,
        accentColor: Int = 0,
        showThumbnail: Boolean = false,
        showReposted: Boolean = false,
        showAttribution: Boolean = false,
        showReport: Boolean = true,
        isSponsoredStoryboard: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        // Rows appear in the order they are added: share (only for items with a source URL), hide,
        // mute, then report.
        val sheet = ActionSheet.create(activity)
        item.title?.let { sheet.setHeader(it) }
        if (item.sourceURL != null) {
            sheet.addItem(AppStrings.share_label) { share(activity, item) }
        }
        sheet.addItem(AppStrings.hide_item) { hideItem(activity, item, section, "item_menu") }
        sheet.addItem(AppStrings.mute_item) { showMuteDialog(activity, item, section, buildMuteMessage(activity, item, section, "item_menu"), "item_menu") }
        // Report is left out when switched off or for a sponsored storyboard; without a filter,
        // reports are logged with ALL.
        if (showReport && !isSponsoredStoryboard) {
            sheet.addItem(AppStrings.report_item) { showReportOptions(activity, item, section, "item_menu", filter ?: UsageEvent.Filter.ALL) }
        }
        sheet.show()
    }

    /**
     * Opens the same menu as showItemMenu, with every option at its default.
     */
    @JvmStatic
    @JvmOverloads
    fun showOverflowMenu(activity: FlipboardActivity, anchor: View?, item: FeedItem, section: Section, navFromSection: Boolean = false) =
        showItemMenu(activity, anchor, item, section)

    /**
     * The same menu; the extra flags don't change it.
     */
    @JvmStatic
    fun showItemOverflowMenu(
        activity: FlipboardActivity, anchor: View?, item: FeedItem, section: Section, itemView: View?, contentView: View?,
        extraShowCommentsClick: Boolean, extraShowToolbar: Boolean, extraLogNavFrom: Boolean, extraFromLongPress: Boolean
    ) = showItemMenu(activity, anchor, item, section, itemView, contentView)

    @JvmStatic
    @JvmOverloads
    fun openItemDetail(
        activity: FlipboardActivity, anchor: View?, item: FeedItem?, section: Section,
        showFlipAction: Boolean = false, showShareAction: Boolean = false, showLikeAction: Boolean = false
    ) {
        // A null item shows nothing.
        if (item != null) showItemMenu(activity, anchor, item, section)
    }

    private fun share(activity: FlipboardActivity, item: FeedItem) {
        // Shares the item's URL as plain text through the system chooser, titled with the item's
        // title.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.sourceURL)
        activity.startActivity(Intent.createChooser(intent, item.title))
    }

    /** Hides the item from the user's feeds and tells the section's views. */
    @JvmStatic
    fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        // The item is hidden for the user and passed to the content filter first; notifyChanged
        // then tells the section's views.
        FlipboardManager.instance.user.hideItem(item)
        FlipboardManager.instance.contentFilter.onItemFlagged(item)
        section.notifyChanged()
        // Logged as a successful "hide", with navFrom as nav_from and no filter.
        logFlagEvent(item, section, true, "hide", null, navFrom, null)
        Toast.makeText(activity, AppStrings.item_hidden, Toast.LENGTH_SHORT).show()
    }

    /** The question the mute dialog asks: the source of the item, or the item itself. */
    @JvmStatic
    fun buildMuteMessage(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String =
        activity.getString(AppStrings.mute_item_message, item.sourceDomain ?: item.title ?: section.title ?: "")

    @JvmStatic
    fun showMuteDialog(activity: FlipboardActivity, item: FeedItem, section: Section, message: String, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.setHeader(message)
        sheet.addItem(AppStrings.mute_item) {
            // The mute flag is sent in the background; the item is hidden at once, whatever the
            // server answers.
            FlipboardManager.instance.flapClient.api
                .flagItem(item.feedItemSocialId, section.remoteId, item.sourceURL, "mute", null, null)
                .subscribeOnIo()
                .subscribe(ErrorHandler())
            hideItem(activity, item, section, navFrom)
        }
        sheet.show()
    }

    /** Why the item is in the feed, as the server gave it; null when it gave none. */
    @JvmStatic
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String? = item.reason

    /** The report reasons, each row running its report handler. */
    @JvmStatic
    fun showReportOptions(activity: FlipboardActivity, item: FeedItem, section: Section, sourceName: String, filter: UsageEvent.Filter) {
        val dialog = SwipeDismissDialog(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Each row dismisses the reasons dialog first, then runs its handler with the row's
        // holder.
        fun row(title: Int, handler: (ActionListItemHolder) -> Unit) = actionRow(list, activity.getString(title)) {
            dialog.dismiss()
            handler(it)
        }
        row(AppStrings.report_offensive, OffensiveReportHandler(activity, item, section, sourceName, filter))
        row(AppStrings.report_nsfw, NsfwReportHandler(activity, item, section, sourceName, filter))
        row(AppStrings.report_objectionable, ObjectionableReportHandler(activity, item, section, sourceName, filter))
        row(AppStrings.report_paywall, PaywallReportHandler(item, section, sourceName, filter))
        row(AppStrings.report_copyright, CopyrightReportHandler(item, section, sourceName, filter, activity))
        row(AppStrings.report_trademark, TrademarkReportHandler(item, section, sourceName, filter, activity))
        // The last row opens the multi-select list instead of reporting.
        row(AppStrings.report_several) { showReportList(activity, item, section, sourceName) }
        dialog.setContentView(list)
        dialog.show()
    }

    /** The flag reasons, each picked or not with a tap; the last row reports the item once for each picked reason. */
    @JvmStatic
    fun showReportList(activity: FlipboardActivity, item: FeedItem, section: Section, sourceName: String) {
        val dialog = SwipeDismissDialog(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Keeps the picked reasons in the order they were added, each only once; ActionItemHolder
        // has no equals of its own, so reasons compare by identity.
        val picked = LinkedHashSet<ActionItemHolder>()
        for ((title, flagType) in listOf(AppStrings.report_offensive to "offensive", AppStrings.report_nsfw to "nsfw", AppStrings.report_objectionable to "objectionable")) {
            // Each row gets its own holder, carrying the row's title and flag type, and shares the
            // one picked set with the other rows.
            actionRow(list, activity.getString(title), ActionItemToggle(activity, picked, ActionItemHolder(activity.getString(title), flagType)))
        }
        actionRow(list, activity.getString(AppStrings.report_item)) {
            dialog.dismiss()
            // The picked reasons are copied to a list when the report row is tapped; with none
            // picked, ReportListAction gets an empty list.
            ReportListAction(activity, item, section, sourceName, picked.toList())(it)
        }
        dialog.setContentView(list)
        dialog.show()
    }

    /** A row of [list] titled [title] that runs [onClick] when tapped. */
    private fun actionRow(list: LinearLayout, title: CharSequence, onClick: (ActionListItemHolder) -> Unit) {
        // Description and icons are hidden; the selected icon is INVISIBLE rather than GONE, so it
        // keeps its space in the row.
        val holder = ActionListItemHolder(list)
        holder.titleView.text = title
        holder.descriptionView.visibility = View.GONE
        holder.iconView.visibility = View.GONE
        holder.selectedIconView.visibility = View.INVISIBLE
        holder.itemView.setOnClickListener { onClick(holder) }
        list.addView(holder.itemView)
    }

    /** Flags the item on the server as [flagType], hides it, and logs the report as [reportType]. */
    @JvmStatic
    @JvmOverloads
    fun flagItem(
        activity: FlipboardActivity, item: FeedItem, section: Section, sourceName: String,
        flagType: String, reportType: String, hide: Boolean = true, filter: UsageEvent.Filter? = null
    ) {
        // The server call runs in the background and only its errors are handled; the event, the
        // hide and the toast don't wait for it.
        FlipboardManager.instance.flapClient.api
            .flagItem(item.feedItemSocialId, section.remoteId, item.sourceURL, flagType, null, null)
            .subscribeOnIo()
            .subscribe(ErrorHandler())
        // Always logged as a success, since it is sent before the server answers.
        logFlagEvent(item, section, true, reportType, null, sourceName, filter)
        if (hide) {
            FlipboardManager.instance.user.hideItem(item)
            FlipboardManager.instance.contentFilter.onItemFlagged(item)
            section.notifyChanged()
        }
        Toast.makeText(activity, AppStrings.item_reported, Toast.LENGTH_SHORT).show()
    }

    /** Flags the item once for each reason picked in a multi-select report list. */
    @JvmStatic
    fun reportSelected(activity: FlipboardActivity, item: FeedItem, section: Section, sourceName: String, actionItems: Collection<ActionItemHolder>) {
        // Each reason sends its own flag, event and toast, but only the last one hides the item,
        // so the section is notified once. Example: two reasons flag twice and hide on the second.
        // The flag type is also the event's report type. An empty collection does nothing.
        actionItems.forEachIndexed { i, reason ->
            flagItem(activity, item, section, sourceName, reason.flagType, reason.flagType, hide = i == actionItems.size - 1)
        }
    }

    @JvmStatic
    fun logReport(item: FeedItem, section: Section, success: Boolean, reportType: String, sourceName: String?, filter: UsageEvent.Filter?) =
        logFlagEvent(item, section, success, reportType, null, sourceName, filter)

    @JvmStatic
    fun logFlagEvent(item: FeedItem, section: Section, success: Boolean, reportType: String, commentId: String?, sourceName: String?, filter: UsageEvent.Filter?) {
        // success is written as 1 or 0; commentId goes into target_id and is null for item
        // reports.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.type, reportType)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            .set(UsageEvent.CommonEventData.target_id, commentId)
            .set(UsageEvent.CommonEventData.nav_from, sourceName)
            .set(UsageEvent.CommonEventData.filter, filter?.name)
            .submit()
    }
}
