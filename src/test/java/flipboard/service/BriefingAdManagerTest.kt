/*
 * Checks how home's feed asks the ad server for ads and places, replaces or drops them under GDPR
 * consent and brand safety, and how ad impressions, clicks and reports are sent. Each test starts
 * FlintServer on a fixed port and sets preference overrides for consent and for ad spacing.
 * firstPage then opens home, answers or leaves the consent dialog and returns the feed list that
 * ad requests come from. adAfterTheUserReadOn holds the ad at the server until the user has
 * scrolled far ahead, which sets up the brand-safety cases. Results are read from the server's
 * recorded requests, events and tracking hits and from the feed adapter's items.
 */
package flipboard.service

import flipboard.activities.views
import flipboard.activities.find
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.iab.omid.library.flipboard.adsession.AdSession
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.res.AppStrings
import feed.adapter.AdItem
import feed.adapter.SectionFeedAdapter
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.MraidAdItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import platform.Analytics
import standin.FlintServer

/**
 * The shadow swaps in LoadedWebView for every WebView created in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BriefingAdManagerTest.LoadedWebView::class])
class BriefingAdManagerTest {
    @get:Rule val app = StandInApp()
    /**
     * Replaced with a new server before each test.
     */
    private lateinit var flint: FlintServer
    /**
     * Set by firstPage, and used later for string lookups on the home screen.
     */
    private lateinit var home: HomeCarouselActivity

    /** The host has no web engine: each page given to a web view finishes loading at once, as the ad's client waits for. */
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            // The client's page-loaded callbacks run before the page data reaches the base shadow.
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        }
    }

    /** The ad stand-in where the app's Flint setting points by default (its clients outlive a test), GDPR applying to the user (the consent setting's override), ads every two items. */
    @Before
    fun startTheAdServer() {
        flint = FlintServer.start(8081)
        // commit writes synchronously, so home reads these overrides when it opens.
        FlipboardPrefs.getPreferences().edit()
            .putString("pref_key_override_enable_gdpr_consent", "1")
            .putString("pref_key_ad_insertion_range_override_ngl", "2")
            .commit()
    }

    @After
    fun stopTheAdServer() = flint.stop()

    /** Opens home, answers the GDPR prompt it shows when [consent] (the answer lets its first page ask for an ad), and scrolls that page. */
    private fun firstPage(consent: Boolean = true): RecyclerView {
        // The controller is added to the rule's screens before the test waits on home.
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup()
        app.screens += controller
        home = controller.get()
        // The feed list must have more than three items, so there is room for an ad at index 2. It
        // is looked up again each time because the views can be replaced.
        val list = { views(home.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.adapter is SectionFeedAdapter && it.adapter!!.itemCount > 3 } }
        // The test waits for both the list and the consent dialog, so the answer below always has
        // a dialog to go to.
        settle { list() != null && ShadowDialog.getLatestDialog() != null }
        if (consent) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        list()!!.scrollBy(0, 10)
        return list()!!
    }

    /**
     * Keeps each ad's adapter index, which the tests check and scroll to.
     */
    private fun ads(list: RecyclerView) = (list.adapter as SectionFeedAdapter).getItemsCopy().withIndex().filter { it.value is AdItem<*> }

    @Test
    fun withConsentAFeedShowsAnAdOfTheAdServerAtItsPlaceAndReportsItsImpressionAndClick() {
        val list = firstPage()
        settle { ads(list).isNotEmpty() }

        // single also checks that the page asked for exactly one ad.
        val request = flint.adRequests.single()
        // Consent given is sent as "1", with the id of the page's section.
        assertEquals("auth/flipboard/coverstories" to "1", request["section_id"] to request["gdpr_consent"])
        val ad = ads(list).single()
        // With the spacing override of 2, the first ad takes index 2, after two items.
        assertEquals(2, ad.index)
        list.scrollToPosition(ad.index)
        // The impression is reported only once the ad's row is on screen.
        settle { find(list, "Sponsored in auth/flipboard/coverstories") != null && flint.events.isNotEmpty() }
        assertEquals("impression" to "impression-1", flint.events.single())

        find(list, "Sponsored in auth/flipboard/coverstories")!!.performClick()
        // The click gives a second event, and both the impression and the click hit their tracking
        // addresses.
        settle { flint.events.size == 2 && flint.trackingHits.size == 2 }
        assertEquals("click" to "click-1", flint.events.last())
        // Sorted, because the order in which the two hits arrive is not fixed.
        assertEquals(listOf("track/click/1", "track/impression/1"), flint.trackingHits.sorted())
    }

    /** Holds the first page's ad at the server while the user reads on, then lets it come: a brand-safety ad no longer fits by the items its keys were taken from. */
    private fun adAfterTheUserReadOn(): RecyclerView {
        // The server keeps the ad response until the latch is counted down.
        flint.holdAds = java.util.concurrent.CountDownLatch(1)
        val list = firstPage()
        // The request must have reached the server before the user reads on, so its keys come from
        // the first items.
        settle { flint.adRequests.isNotEmpty() }
        // A large scroll moves the reader well past the items the request was built from.
        list.scrollBy(0, 100000)
        flint.holdAds!!.countDown()
        return list
    }

    @Test
    fun aBrandUnsafeAdIsReplacedByItsBackup() {
        val list = adAfterTheUserReadOn()
        settle { ads(list).isNotEmpty() }

        // The request's custom parameters are split on '&', and the brand_safety one must be 1.
        assertEquals("brand_safety=1", flint.adRequests.single()["cust_params"]!!.split('&').first { it.startsWith("brand_safety") })
        val placed = (ads(list).single().value as AdItem<*>).holder().ad
        // The backup takes the ad's place with its own id and a brand-safety impression reason.
        assertEquals("2" to "brand_safety_flint_ad", placed.ad_id to placed.impressionReason)
    }

    @Test
    fun aBrandUnsafeAdWithoutABackupIsDroppedOnceForANoAd() {
        // The ad override of "77" serves an ad with no backup.
        FlipboardPrefs.getPreferences().edit().putString("pref_key_flint_ad_override", "77").commit()
        val dropped = { Analytics.events.filter { it.first == "brand_safety_ad_dropped" } }
        // Analytics events stay across tests, so only events logged after this count are compared.
        val droppedBefore = dropped().size
        val list = adAfterTheUserReadOn()
        // task by task, so that a main thread that never rests fails the test instead of hanging it
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        // The loop stops only when a new drop has been logged and the main looper has nothing left
        // to run.
        while (dropped().size == droppedBefore || !looper.isIdle) {
            var tasks = 0
            // One main-thread task runs at a time, and more than 10 000 tasks in one pass fails
            // the test.
            while (!looper.isIdle) { looper.runOneTask(); assertTrue("the main thread never rests", ++tasks < 10_000) }
            assertTrue("no ad was dropped in 30 s", System.currentTimeMillis() < end)
            // The short sleep gives background threads time to post more work or the server's
            // reply.
            Thread.sleep(10)
        }

        // Exactly one drop event was logged after the baseline, with method brand_safety_dropped.
        assertEquals(listOf("brand_safety_dropped"), dropped().drop(droppedBefore).map { it.second!!.getString("method") })
        val placed = (ads(list).single().value as AdItem<*>).holder().ad
        // The dropped ad becomes a no-ad placeholder that keeps the served ad's id.
        assertEquals(Triple("77", "brand_safety_dropped", true), Triple(placed.ad_id, placed.impressionReason, placed.isNoAd))
    }

    @Test
    fun anMraidAdIsMeasuredFromItsImpressionAndReportedFromItsAdChoicesIcon() {
        // The ad override mraid-1 serves an ad that is drawn as an MraidAdItemView.
        FlipboardPrefs.getPreferences().edit().putString("pref_key_flint_ad_override", "mraid-1").commit()
        val list = firstPage()
        settle { ads(list).isNotEmpty() }
        list.scrollToPosition(ads(list).single().index)
        settle { views(list).any { it is MraidAdItemView } }
        val adView = views(list).first { it is MraidAdItemView } as ViewGroup
        // the measurement session of the ad's page is started before the impression it reports
        settle { AdSession.sessions.any { it.impressions == 1 && it.adView?.get() in views(adView) } }

        (0 until adView.childCount).map { adView.getChildAt(it) }.first { it is ImageView }.performClick()
        // Choosing the deceptive reason from the menu that the icon opened.
        find(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(AppStrings.report_ad_deceptive))!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The report is complete once it carries an upload.
        settle { app.server.reports.any { it["upload"] != null } }

        val report = app.server.reports.single()
        // The reason chosen in the menu is sent as the report's type list.
        assertEquals(listOf("deceptive"), (report["fields"] as Map<*, *>)["type"])
        // The report text names the ad's sponsor line, and the upload comes with it.
        assertTrue("Sponsored in auth/flipboard/coverstories" in report["report"].toString() && report["upload"] != null)
    }

    @Test
    fun withoutConsentNoAdIsRequestedUntilTheUserAnswers() {
        // The consent dialog is left open, so no answer has been given yet.
        val list = firstPage(consent = false)
        settle { list.height > 0 } // laid out: its ads are asked for now
        // Even once the list is laid out, no ad request has reached the server.
        assertEquals(0, flint.adRequests.size)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle { flint.adRequests.isNotEmpty() }
        // Consent refused is sent as "0".
        assertEquals("0", flint.adRequests.single()["gdpr_consent"])
    }
}
