/*
 * Checks how a feed item reaches the detail screen and its reader mode. It covers the page address
 * handed to the FLWebView, and extraction scripts run when the page finishes whose JSON answer
 * feeds a ReaderBottomSheetFragment. It also covers the missing reader when extraction answers
 * null, and SectionActionHandler.openArticle with a similar-story handler and with custom tabs
 * turned on. WebView callbacks are driven by hand through the shadow's stored client and last
 * JavaScript callback, because Robolectric's WebView loads no pages and runs no scripts. The
 * companion's find locates a view by its shown text and is used by the other screen tests in this
 * package.
 */
package flipboard.activities

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import flipboard.social.IntentShareActivity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.res.IdRes
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.gui.FLWebView
import flipboard.gui.ReaderBottomSheetFragment
import flipboard.gui.actionbar.FLToolbar
import app.ads.SectionActionHandler
import flipboard.gui.section.SimilarArticleHandler
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import settings.ButtonSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An item of a section opens in the detail screen, whose toolbar offers the reader mode. */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule val app = StandInApp()

    /** The science section as the app opens it, then a tap on [title] in its feed: the detail screen that opens. */
    private fun openFromTheFeed(title: String, feed: SectionActivity = openTheFeed()): DetailActivity {
        settle { find(feed.window.decorView, title) != null }
        find(feed.window.decorView, title)!!.performClick()
        val next = shadowOf(feed).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(DetailActivity::class.java, next).setup().get()
    }

    private fun openTheFeed(): SectionActivity {
        // The section id must match the one the handler tests look up later with getSectionById.
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/science", "test", null, null, false, null)
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    @Test
    fun anItemOfTheFeedOpensAtItsAddress() {
        val detail = openFromTheFeed("A comet comes back after 80 years")

        val page = detail.findViewById<FLWebView>(IdRes.webView)
        // lastLoadedUrl records the argument of loadUrl; nothing is fetched.
        assertEquals("https://news.example.com/sc-1", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun theReaderModeShowsTheArticleTheScriptsExtracted() {
        val detail = openFromTheFeed("A comet comes back after 80 years")
        val page = detail.findViewById<FLWebView>(IdRes.webView)
        val toolbar = detail.findViewById<FLToolbar>(IdRes.toolbar)
        assertTrue(toolbar.menu.findItem(IdRes.menu_reader_mode) != null)

        // The page finished: the reader scripts run in it, and answer with the article they found
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        // Evidence that onPageFinished evaluated the Readability extraction in the page.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("new Readability(document"))
        // The JSON answer nests the title and HTML content under payload.document, the shape the
        // detail screen reads the article from.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(
            """{"payload":{"document":{"title":"A comet comes back after 80 years","content":"<p>It was last seen in 1946.</p>"}}}""")
        // The answer is handled in a post, so the looper must run before the menu action, or
        // reader mode would find no article yet.
        shadowOf(detail.mainLooper).idle()
        toolbar.menu.performIdentifierAction(IdRes.menu_reader_mode, 0)
        // The fragment is added through a transaction, so the test polls for its tag rather than
        // checking at once.
        settle { detail.supportFragmentManager.findFragmentByTag("reader_view_fragment") != null }

        // The reader page gets the article once it has loaded
        val reader = detail.supportFragmentManager.findFragmentByTag("reader_view_fragment") as ReaderBottomSheetFragment
        // The preview WebView lives in the bottom sheet's dialog, not in the activity's view tree.
        val readerPage = reader.dialog!!.findViewById<WebView>(R.id.reader_view_preview)
        // The reader page is loaded as HTML that defines loadDocument before any article is passed
        // in.
        assertTrue(shadowOf(readerPage).lastLoadDataWithBaseURL.data.contains("function loadDocument"))
        // Only once the reader page reports finished does the fragment call loadDocument with the
        // article, so the order of these steps matters.
        shadowOf(readerPage).webViewClient.onPageFinished(readerPage, "")
        assertTrue(shadowOf(readerPage).lastEvaluatedJavascript.startsWith("loadDocument("))
        assertTrue(shadowOf(readerPage).lastEvaluatedJavascript.contains("It was last seen in 1946."))
    }

    @Test
    fun aPageWithoutAnArticleOffersNoReader() {
        val detail = openFromTheFeed("Bees that count to five")
        val page = detail.findViewById<FLWebView>(IdRes.webView)

        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        // "null" is what evaluateJavascript hands back for a null script result. With it no
        // article is stored, so the menu action adds no fragment.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        detail.findViewById<FLToolbar>(IdRes.toolbar).menu.performIdentifierAction(IdRes.menu_reader_mode, 0)
        // Runs any posted fragment transaction, so the null check below would catch a late one.
        shadowOf(detail.mainLooper).idle()

        assertNull(detail.supportFragmentManager.findFragmentByTag("reader_view_fragment"))
    }

    @Test
    fun anArticleOpenedThroughTheFeedsActionHandlerBringsASimilarStory() {
        // A zero delay lets the similar-article lookup run at once. The preference is committed
        // before ButtonSettings.load runs.
        FlipboardPrefs.getPreferences().edit().putLong("similar_article_delay_seconds", 0).commit()
        ButtonSettings.load()
        val feed = openTheFeed()
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic/science")
        // Waits until the section holds sc-1, so the non-null assertions below cannot fail on a
        // feed still loading.
        settle { section.findItemById("sc-1") != null }
        val inserted = mutableListOf<String?>()
        // As the vertical feed builds its handler, with similar stories inserted after the open one
        val handler = SectionActionHandler(feed, null, section, null, null, null, feed.window.decorView, null, "layout",
            SimilarArticleHandler(section) { inserted.add(it.title) })

        // openArticle both starts DetailActivity and hands the item to SimilarArticleHandler,
        // whose callback records each inserted story's title.
        handler.openArticle(section.findItemById("sc-1")!!.toValidItem()!!, feed.window.decorView, "layout")
        settle { inserted.isNotEmpty() }

        assertEquals(DetailActivity::class.java.name, shadowOf(feed).nextStartedActivity.component?.className)
        assertEquals(listOf("Night trains across the continent"), inserted)
    }

    @Test
    fun withCustomTabsAnArticleOpensInATabWhoseShareButtonReachesTheShareScreen() {
        // Custom tabs are used only when this preference is on and a custom tabs service resolves,
        // which the next statement provides.
        FlipboardPrefs.getPreferences().edit().putBoolean("pref_key_use_chrome_custom_tabs", true).commit()
        // A browser that offers custom tabs, as a device has one
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.browser"; name = "TabService" } })
        val feed = openTheFeed()
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic/science")
        settle { section.findItemById("sc-1") != null }
        // No SimilarArticleHandler this time, so only the tab launch is checked.
        val handler = SectionActionHandler(feed, null, section, null, null, null, feed.window.decorView, null, "layout", null)

        handler.openArticle(section.findItemById("sc-1")!!.toValidItem()!!, feed.window.decorView, "layout")

        // The started intent opens the tab at the article's address instead of DetailActivity.
        val tab = shadowOf(feed).nextStartedActivity
        assertEquals("https://news.example.com/sc-1", tab.dataString)
        // The tab's action button carries a PendingIntent, and savedIntent exposes the intent it
        // wraps, which targets IntentShareActivity.
        val share = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)!!.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT, PendingIntent::class.java)!!
        assertEquals(IntentShareActivity::class.java.name, shadowOf(share).savedIntent.component?.className)
    }

    companion object {
        /** The shown view that holds [text], or the clickable row around it. */
        fun find(view: View, text: String): View? = when {
            // A hidden view is skipped with its whole subtree, so copies of a title off screen
            // never match.
            !view.isShown -> null
            // On a match it climbs parents to the nearest view with a click listener, so a title
            // inside a clickable row yields the row. The TextView itself is returned when no
            // ancestor listens.
            view is TextView && view.text.toString() == text -> generateSequence(view as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view
            // Children are tried in order through a lazy sequence, so the first match anywhere
            // below wins and the search stops there.
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
            else -> null
        }
    }
}
