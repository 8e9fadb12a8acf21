/*
 * Checks three kinds of prompt managed by AppPromptManager: the update offer on home, the
 * confirmation asked for before flipping into a community, and the relogin prompt. launchHome goes
 * through the launch screen and waits until the app holds the config the server was just given, so
 * every home screen it returns has read that config. AppConfig outlives a test, so after each test
 * the server's config is cleared and the default is loaded back. Prompts are found as fragments by
 * their tags.
 */
package flipboard.service

import flipboard.activities.find
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.ShareActivity
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppPromptManagerTest {
    /**
     * The rule gives access to the server config and the shared-preference state the checks read.
     */
    @get:Rule val app = StandInApp()

    /** Launches the app the way the launcher does, waits for the server's config and opens the home screen it hands on to. */
    private fun launchHome(): HomeCarouselActivity {
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().also { app.screens += it }
        // The value is read before the launch, so the wait below knows which version the loaded
        // config must name.
        val latest = app.server.config["appLatestVersion"]
        // Until the fetch lands, home would still read the config from before.
        settle { AppConfig.getConfig().appLatestVersion == latest }
        // Home is built from the intent the launch screen started, the same path the launcher
        // takes.
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().also { app.screens += it }.get()
    }

    /** The config outlives the test in this JVM: the server's default one is loaded back. */
    @After
    fun defaultConfigForTheNextTest() {
        // The cleanup is skipped when the test set no config values.
        if (app.server.config.isEmpty()) return
        app.server.config.clear()
        AppConfig.load(RuntimeEnvironment.getApplication())
        // Once the server's config is empty, a null version shows the default has loaded.
        settle { AppConfig.getConfig().appLatestVersion == null }
    }

    @Test
    fun homeOffersAnUpdateOnlyWhenTheServersConfigNamesANewerVersion() {
        // With the running version named as the latest, no update offer should appear.
        app.server.config["appLatestVersion"] = "1.0" // the version running
        val current = launchHome()
        // The looper is run until idle, so a prompt that would be added has been added before the
        // null check.
        shadowOf(current.mainLooper).idle()
        assertNull(current.supportFragmentManager.findFragmentByTag("upgrade"))

        app.server.config["appLatestVersion"] = "1.2"
        val home = launchHome()
        settle { home.supportFragmentManager.findFragmentByTag("upgrade") != null }
        assertNotNull(home.supportFragmentManager.findFragmentByTag("upgrade"))
        // Offering the update once raises the stored alert count to 1.
        assertEquals(1, FlipboardManager.instance.sharedPreferences.getInt("update_alert_count", 0))

        // A third home on the same day must not offer the update again even though the config
        // still names 1.2.
        val sameDay = launchHome()
        shadowOf(sameDay.mainLooper).idle()
        assertNull(sameDay.supportFragmentManager.findFragmentByTag("upgrade")) // at most once a day
    }

    @Test
    fun flippingIntoACommunityAsksToConfirmTheAddressAndSendsTheConfirmation() {
        // The community is joined through the API first, blocking until done, so it appears among
        // the share targets.
        FlipboardManager.instance.flapClient.api.joinCommunity("flipboard/community/gardeners").blockingFirst()
        // A plain-text send intent carrying a link, as another app would share it.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example.com/roses")
        val share = Robolectric.buildActivity(ShareActivity::class.java, send).setup().also { app.screens += it }.get()
        settle { find(share.window.decorView, "Gardeners") != null }

        find(share.window.decorView, "Gardeners")!!.performClick()
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(confirm.isShowing)
        // The confirmation names the signed-in account's address and the chosen community.
        assertNotNull(find(confirm.window!!.decorView, "Confirm reader@example.com to flip into Gardeners."))
        find(confirm.window!!.decorView, "Send confirmation")!!.performClick()
        // A successful confirmation shows its own dialog fragment on the share screen.
        settle { share.supportFragmentManager.findFragmentByTag("confirm_success_dialog") != null }
        assertNotNull(share.supportFragmentManager.findFragmentByTag("confirm_success_dialog"))
    }

    @Test
    fun aReloginAskedWhileTheScreenIsHiddenLeavesTheNextOneFreeToShow() {
        // Home is set up and then paused, so it is not the screen in front.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().pause()

        // While home is paused, a relogin request does not start relogging in.
        AppPromptManager.reloginService("nytimes", null, null, false)
        // Nothing is left marked as relogging, which is what frees the next request to show.
        assertFalse(FlipboardManager.instance.isReloggingIn())

        home.resume()
        // The same request made again after resume must show the prompt.
        AppPromptManager.reloginService("nytimes", null, null, false)
        settle { home.get().supportFragmentManager.findFragmentByTag("relogin") != null }
        assertNotNull(home.get().supportFragmentManager.findFragmentByTag("relogin"))
        assertTrue(FlipboardManager.instance.isReloggingIn())
    }
}
