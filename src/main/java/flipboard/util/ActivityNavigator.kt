/*
 * Gathers the app's screen openers in one object. Most public methods turn their argument into a
 * section remote id and pass it, with the navFrom source tag, to the private openSection, which
 * starts SectionActivity. User lists become encoded list section ids. Items and URLs go to
 * WebLinkOpener unless the app's URL handler takes them. Contributors are fetched from the server
 * before their screen opens. A null id makes an opener return without starting anything.
 */
package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.GenericFragmentActivity
import app.ads.WebLinkOpener
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import flipboard.home.TabletTocActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** Where the app's screens are opened from: home, sections, lists, items and web pages. */
object ActivityNavigator {

    /** The home screen for this device's navigation type. */
    @JvmStatic
    @JvmOverloads
    fun createIntent(context: Context, navFrom: String = "launch"): Intent = LaunchActivity.intentFor(context, navFrom)

    /**
     * Opens the same home screen as createIntent, logged with the source "home" instead of
     * "launch".
     */
    @JvmStatic
    fun createHomeIntent(context: Context): Intent = createIntent(context, "home")

    /** The table of contents of the user's sections, for a user who doesn't stay on the carousel. */
    @JvmStatic
    fun createSmartLinkIntent(context: Context): Intent = TabletTocActivity.createIntent(context)

    @JvmStatic
    fun openTocSectionFallback(context: Context, navFrom: String) {
        context.startActivity(createIntent(context, navFrom))
    }

    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) = openSection(context, section.remoteId, navFrom)

    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        // A magazine without a remoteid opens nothing.
        magazine.remoteid?.let { openSection(context, it, navFrom) }
    }

    @JvmStatic
    fun openMagazineCover(context: Context, coverId: String?, navFrom: String) {
        coverId?.let { openSection(context, it, navFrom) }
    }

    // The user lists are sections of the server's "list" feeds, named as the videos list is.
    @JvmStatic
    fun openMagazines(context: Context, section: Section, navFrom: String) = openList(context, "magazines", section.userId, navFrom)

    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) = openList(context, "favorites", userId, navFrom)

    @JvmStatic
    fun showLikes(context: Context, userId: String?, navFrom: String) = openList(context, "likes", userId, navFrom)

    @JvmStatic
    fun showFindFriends(context: Context, userId: String?, navFrom: String) = openList(context, "suggestedUsers", userId, navFrom)

    /** The magazine's owner and contributors, as the server tells them, on the screen that lists them. */
    @JvmStatic
    fun openContributors(context: Context, remoteId: String?, navFrom: String) {
        // Without an id there is nothing to fetch, so no screen opens.
        remoteId ?: return
        val user = FlipboardManager.instance.user
        val section = user.getSectionById(remoteId)
        // A magazine opened by its id alone takes its title from the user's magazines, for the invite text.
        section.tocSection.title = section.title ?: (user.magazines + user.contributorMagazines).firstOrNull { it.remoteid == remoteId }?.title
        // The request runs on an IO thread and the result is handled on the main thread. The
        // screen opens only after the response arrives, and errors go to ErrorHandler, so a failed
        // fetch opens nothing.
        FlipboardManager.instance.flapClient.api.getMagazineContributors(remoteId).subscribeOnIo().observeOnMain().doOnNext { response ->
            val (owner, others) = response.contributors.partition { it.type == "owner" }
            owner.firstOrNull()?.let {
                section.tocSection.userid = it.userid
                section.meta.authorDisplayName = it.authorDisplayName
            }
            section.contributors = others
            context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(app.res.R.string.contributors_title), GenericFragmentActivity.TYPE_CONTRIBUTORS, navFrom)
                .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, remoteId))
        }.subscribe(ErrorHandler())
    }

    private fun openList(context: Context, list: String, id: String?, navFrom: String) {
        // Slashes are encoded as %2F, e.g. list "likes" for user 42 gives
        // "flipboard/list%2Flikes%2F42"; a null user id opens nothing.
        id?.let { openSection(context, "flipboard/list%2F$list%2F$it", navFrom) }
    }

    private fun openSection(context: Context, remoteId: String, navFrom: String) {
        context.startActivity(SectionActivity.createIntent(context, remoteId, navFrom, null, null, false, null))
    }

    /** Opens [item]'s page on the web; an item without one opens nothing. */
    @JvmStatic
    fun openItem(context: Context, item: FeedItem?, navFrom: String) = WebLinkOpener.openUrl(context, item?.sourceURL)

    @JvmStatic
    fun openItem(context: Context, section: Section?, item: FeedItem?, navFrom: String, fromBriefing: Boolean, openComments: Boolean, title: String?) =
        openItem(context, item, navFrom)

    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        // The app's own links ("flipboard://showSection/...") open inside it.
        if (url == null || !FlipboardUrlHandler.handleUri(context, Uri.parse(url), navFrom, null)) WebLinkOpener.openUrl(context, url)
    }

    @JvmStatic
    fun showWebPage(context: Context, title: String?, url: String?, navFrom: String) = context.startActivity(
        GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.TYPE_WEB_PAGE, navFrom).putExtra(GenericFragmentActivity.EXTRA_URL, url))

    /** Shows the licences of the libraries the app uses, the page the app ships. */
    @JvmStatic
    fun showCredits(activity: FlipboardActivity, navFrom: String) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(app.res.R.string.open_source_licenses), GenericFragmentActivity.TYPE_LICENSES, navFrom))
    }

    /** Opens the composer that flips into [profileSectionLink]; [listener] gets its result. */
    @JvmStatic
    fun openComposeForResult(
        activity: FlipboardActivity, profileSectionLink: FeedSectionLink?, sectionId: String?, requestCode: Int,
        listener: FlipboardActivity.OnActivityResultListener
    ) {
        // The composer is ShareActivity, started as a plain-text ACTION_SEND with no text and only
        // the section id. Its result comes back through the listener under requestCode.
        val intent = Intent(activity, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        intent.putExtra("extra_section_id", sectionId)
        activity.startActivityWithResultListener(intent, requestCode, listener)
    }
}
