/*
 * Turns taps on one section's feed content into navigation, menus, likes, audio playback and link
 * opens, forwarding each to shared navigator helpers with the host activity, the section and
 * context such as navContext. Before some opens it records per-section usage in the optional
 * SectionState: an opened-item counter and a section flag. Item, like, menu and detail calls
 * receive navFromItem's sponsored-storyboard flag, with a null navFromItem counted as not
 * sponsored. Optional callbacks report subsection choices and muted-source changes back to the
 * owner.
 */
package app.ads

import android.content.Intent
import android.net.Uri
import android.view.View
import app.feed.sections.FollowerView
import app.ads2.BoardCustomizePresenter
import app.ads2.showMagazineMenu
import app.ads2.SectionEditor
import app.ads2.SectionMenuHelper
import app.res.AppStrings
import app.res.ColorRes
import observers.ErrorHandler
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.MenuPopup
import flipboard.gui.section.ItemDetailNavigator
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLinkOpener
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FavoritesRepository
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.Magazine
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import flipboard.service.isBoard

/**
 * parentSection, when set, replaces section only for the section menu; every other action works on
 * section itself.
 */
class SectionActionHandler(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionState?,
    private val navFromItem: FeedItem?,
    private val contentView: View,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    private val similarArticleHandler: SimilarArticleHandler?
) {
    /**
     * Passed along to each navigator, link and audio call here that accepts a usage filter.
     */
    private var usageFilter: UsageEvent.Filter? = null

    fun getSimilarArticleHandler(): SimilarArticleHandler? {
        return similarArticleHandler
    }

    fun refreshSection() {
        FeedUpdater.refreshSection(section, true, false)
    }

    fun openLayoutItem(item: FeedItem) {
        ArticleNavigator.openLayoutItem(item, section, activity, "layout_item", false)
    }

    fun openLayout() {
        SectionMenuHelper.showMembersSheet(activity, section, "layout")
    }

    fun openMagazineCover() {
        // A section without a cover item passes a null id to the navigator.
        ActivityNavigator.openMagazineCover(activity, section.coverItem?.id, "magazine_cover")
    }

    fun showItemActions(item: FeedItem, itemView: View) {
        ArticleNavigator.openItemActions(
            activity,
            itemView,
            section,
            item,
            navContext,
            null,
            contentView,
            ColorRes.accent,
            navFromItem?.isSponsoredStoryboard ?: false,
            false,
            usageFilter
        )
    }

    fun openSectionWithNav(navFrom: String) {
        ArticleNavigator.openSection(activity, section, navFrom, ColorRes.accent)
    }

    fun openArticle(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // Counts the open only when a model exists and already holds a tracker for this section; a
        // tracker at 2 becomes 3.
        model?.sectionStates?.get(section)?.let { sectionViewUsageTracker ->
            sectionViewUsageTracker.itemsOpened = sectionViewUsageTracker.itemsOpened + 1
        }
        // Section link items skip the section flag, so opening a link to another section leaves
        // this one unmarked.
        if (item !is SectionLinkItem) {
            model?.sectionFlags?.put(section, true)
        }
        ItemOpener.openItem(
            item,
            section,
            0,
            null,
            activity,
            false,
            itemView,
            navFrom,
            false,
            navFromItem?.isSponsoredStoryboard ?: false,
            usageFilter
        )
        // Runs after the open is started and asks the handler, if any, for articles similar to the
        // opened item's legacy item.
        similarArticleHandler?.loadSimilarArticles(item.legacyItem)
    }

    fun likeItem(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        ArticleNavigator.toggleLike(
            activity,
            section,
            item,
            itemForLikes,
            navContext,
            itemView,
            navFromItem?.isSponsoredStoryboard ?: false,
            usageFilter
        )
    }

    /**
     * navFrom defaults to the handler's navContext when the caller gives none.
     */
    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        val linkFactory = SectionLinkOpener.fromSectionLink(link)
        linkFactory.open(
            activity, navFrom, null, null,
            false, usageFilter
        )
    }

    fun openMuteActivity() {
        val intent = Intent(activity, MuteActivity::class.java)
        activity.startActivityWithResultListener(intent, 23423) { requestCode, resultCode, data ->
            onMuteResult(requestCode, resultCode, data)
        }
    }

    /**
     * Invokes the owner's callback whenever the mute screen reports back, whatever the result code
     * or data; with no callback nothing happens.
     */
    private fun onMuteResult(requestCode: Int, resultCode: Int, data: Intent?) {
        notifyMutedSourcesChanged?.invoke()
    }

    /**
     * Handles a profile metric tap by type.
     *
     * @param metricType one of: "packageCount", "magazineCount", "videos", "follower", "favorite"
     */
    fun onProfileMetric(metricType: String) {
        // An unknown metric type matches no branch and does nothing, since the when has no else
        // branch.
        when (metricType) {
            "packageCount" -> {
                // With no user id there is no list to open, so the tap is ignored.
                val packageId = section.userId ?: return
                // The remote id holds the list path with slashes pre-encoded as %2F: userId "42"
                // gives flipboard/list%2Fpackage%2F42.
                val url = "flipboard/list%2Fpackage%2F$packageId"
                val sectionLink = SectionLinkOpener.fromRemoteId(url)
                sectionLink.open(activity, "profile")
            }
            "magazineCount" -> {
                ActivityNavigator.openMagazines(activity, section, "profile")
            }
            "videos" -> {
                val packageId = section.userId ?: return
                // Same shape as the packageCount branch, with videos in the path: userId "42"
                // gives flipboard/list%2Fvideos%2F42.
                val url = "flipboard/list%2Fvideos%2F$packageId"
                val sectionLink = SectionLinkOpener.fromRemoteId(url)
                sectionLink.open(activity, "profile")
            }
            "follower" -> {
                val dialog = BottomSheetDialog(activity)
                // Unlike the list branches, this one does not return early; a null user id throws
                // here.
                val userId = section.userId!!
                val service = section.service
                val followerView = FollowerView(activity, userId, service)
                dialog.setContentView(followerView.view)
                dialog.show()
            }
            "favorite" -> {
                // userId may be null here and is passed to the navigator unchanged.
                ActivityNavigator.openFavorites(activity, section.userId, "profile")
            }
        }
    }

    /**
     * Shows the franchise opt-out dialog for the given group item.
     */
    fun optOutOfSource(groupItem: FranchiseItem<FeedItem>) {
        val title = groupItem.title
        val optOutSectionLink = groupItem.legacyItem.optOutSectionLink
        // Both the title and an opt-out link are required; if either is missing the tap does
        // nothing.
        if (title != null && optOutSectionLink != null) {
            SectionEditor.showHideFranchiseMenu(
                activity, section, groupItem.legacyItem, optOutSectionLink, title
            )
        }
    }

    /**
     * Shows an overflow menu for a feed item.
     */
    fun showOverflowMenu(
        item: FeedItem,
        overflowButton: View,
        itemView: View,
        showReposted: Boolean,
        showThumbnail: Boolean,
        showAttribution: Boolean
    ) {
        ItemDetailNavigator.showItemMenu(
            activity,
            overflowButton,
            item,
            section,
            itemView,
            contentView,
            ColorRes.accent,
            showThumbnail,
            showReposted,
            showAttribution,
            true,
            navFromItem?.isSponsoredStoryboard ?: false,
            usageFilter
        )
    }

    /**
     * Toggles audio playback for an audio feed item.
     * If the item is already playing, stops it; otherwise starts playback.
     */
    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        val audioPlaybackController = FlipboardManager.instance.audioPlayer()
        // Checks play state for this item only; if it is not the one playing, play is called for
        // it with this section.
        if (audioPlaybackController.isPlaying(audioItem)) {
            audioPlaybackController.stop()
        } else {
            audioPlaybackController.play(audioItem, section, usageFilter)
        }
    }

    /**
     * Shows the section options menu anchored to the given view.
     */
    fun showSectionMenu(anchorView: View, navFrom: String) {
        // Menus belong to the parent section when one exists.
        val s = parentSection ?: section
        // Checks run in order and the first match wins: dynamic feed, then magazine, then sections
        // with an edit menu, then board types. A section matching none of these shows no menu.
        if (s.meta.dynamicFeed) {
            val popup = MenuPopup(activity, anchorView)
            popup.addItem(AppStrings.dynamicFeedAction) {
                // The popup's single action fetches the favorite keyed by this section; errors go
                // to ErrorHandler.
                FavoritesRepository.fetchFavoriteByKey(s).subscribe(ErrorHandler())
            }
            popup.show()
        } else if (s.isMagazine) {
            // Only the user's own magazines have a menu.
            val magazine: Magazine? =
                FlipboardManager.instance.user.findMagazine(s.meta.magazineTarget)
            if (magazine != null) showMagazineMenu(
                activity, s, magazine,
                UsageEvent.MethodEventData.overflow_menu,
                navFrom
            )
        } else if (s.hasEditMenu()) {
            SectionEditor.showBoardEditOptions(
                activity, s,
                UsageEvent.MethodEventData.cover,
                navFrom
            )
        } else if (s.isBoard() || s.isTopicBoard() || s.isSmartBoard()) {
            BoardCustomizePresenter.showWithDefaults(
                activity,
                s,
                UsageEvent.MethodEventData.cover,
                navFrom
            )
        }
    }

    /**
     * Opens the full feed item detail view.
     */
    fun openFeedItemDetail(item: FeedItem) {
        ArticleNavigator.openItemDetail(
            activity,
            item,
            section,
            navContext,
            usageFilter,
            0,
            false,
            null,
            navFromItem?.isSponsoredStoryboard ?: false
        )
    }

    /**
     * Opens the section page.
     */
    fun openSectionPage(navFrom: String) {
        // Marks the section before opening its feed, the same flag openArticle sets for non-link
        // items.
        model?.sectionFlags?.put(section, true)
        ArticleNavigator.openSectionFeed(activity, section, navFrom)
    }

    /**
     * Notifies that the user selected a subsection.
     */
    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when no callback was supplied.
        onUserSelectedSubsection?.invoke(subsection)
    }

    /**
     * Opens a URL in the system browser.
     */
    fun openUrl(url: String) {
        // The implicit VIEW intent lets the system pick a handler; if none is installed,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }
}
