/*
 * Rebuilds the item to show from intent extras. The section id looks up the user's section and the
 * item id is searched for in it; when either lookup fails, a bare FeedItem is made from the id and
 * the URL. The toolbar setup lives in the static bindItemView, which reads the activity's section,
 * so the toolbar menu is set up only when that lookup succeeded.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.res.IdRes
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import toolkit.FLWebViewClient

/**
 * Shows one item of a section in a [WebDetailView]: its page, with the toolbar's menus and the
 * reader mode. Back goes back through the page's history first.
 */
class DetailActivity : FlipboardActivity() {

    @JvmField
    var section: Section? = null

    /** Whether the toolbar and controls show (the item was opened inside the app). */
    @JvmField
    var controlsShown = true

    @JvmField
    var hasReferringCrumb = false

    @JvmField
    var referringCrumb: String? = null

    private var detailView: WebDetailView? = null

    /** The section of the item, for bug reports and the page's source domain. */
    override fun getReportSection(): Section? = section

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        section = sectionId?.let { FlipboardManager.instance.user.getSectionById(it) }
        controlsShown = intent.getBooleanExtra(EXTRA_CONTROLS_SHOWN, true)
        referringCrumb = intent.getStringExtra(EXTRA_REFERRING_CRUMB)
        // Derived from the crumb, so a missing extra leaves the crumb null and this flag false.
        hasReferringCrumb = referringCrumb != null
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        // Without a section, or when the id is not among its items, the item carries only the id
        // and the URL extra.
        val item = section?.findItemById(itemId) ?: FeedItem().apply {
            id = itemId
            sourceURL = intent.getStringExtra(EXTRA_URL)
        }
        val view = WebDetailView(this, item, object : FLWebViewClient.NavigationListener {
            // Nothing happens when the page navigates back to its start.
            override fun onBackToStart() {}
        })
        detailView = view
        setContentView(view)
    }

    override fun onBackPressed() {
        // goBack returning true means the press was used; false, or no view yet, lets the activity
        // handle it.
        if (detailView?.goBack() != true) super.onBackPressed()
    }

    override fun getScreenName(): String = "detail"

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_CONTROLS_SHOWN = "extra_controls_shown"
        const val EXTRA_REFERRING_CRUMB = "extra_referring_crumb"

        /**
         * Only the section, item id and URL go in, so the activity opens with controls shown and
         * no referring crumb.
         */
        fun createIntent(context: Context, section: Section?, item: FeedItem): Intent =
            Intent(context, DetailActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, section?.remoteId)
                .putExtra(EXTRA_ITEM_ID, item.id)
                .putExtra(EXTRA_URL, item.sourceURL)

        /** Shows [item]'s title in the toolbar of the detail [view], with the item's menu (share, like, reader mode...). */
        @JvmStatic
        fun bindItemView(view: View, item: FeedItem, activity: DetailActivity) {
            val toolbar = view.findViewById<FLToolbar>(IdRes.toolbar) ?: return
            toolbar.title = item.strippedTitle
            // The title is set even without a section; the menu needs a section, so without one
            // the toolbar gets a title but no menu here.
            val section = activity.section ?: return
            toolbar.setupMenu(section, item, true, false, item, "detail", FlipboardManager.instance.isLoggedIn)
        }
    }
}
