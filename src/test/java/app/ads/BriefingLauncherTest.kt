package app.ads

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher entries the server's config asks for, and the hand-offs to the companion app or its store page. */
@RunWith(RobolectricTestRunner::class)
class BriefingLauncherTest {
    @get:Rule val app = StandInApp()
    private val context get() = RuntimeEnvironment.getApplication()

    /** The config outlives the test in this JVM: the server's default one is loaded back. */
    @After
    fun defaultConfigForTheNextTest() {
        // A test that never touched the config leaves nothing to undo. Otherwise the flags set
        // here are cleared and the config is loaded again, so the next test starts from the
        // server's defaults.
        if (app.server.config.isEmpty()) return
        app.server.config.clear()
        // The reload is awaited by polling until the shortcut flag reads false again, which shows
        // the default config is back in place.
        AppConfig.load(context)
        settle { !AppConfig.getConfig().installFlipboardShortcutFromBriefing }
    }

    @Test
    fun theConfigsShortcutOpensTheLauncherAndItsAliasIsTurnedOn() {
        // Both flags are set before the launch screen is built, so the config it loads already
        // carries them.
        app.server.config["installFlipboardShortcutFromBriefing"] = true
        app.server.config["enableFlipboardIconInAppDrawerFromBriefing"] = true
        app.screens += Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The shortcut arrives as the launcher's install broadcast, which the shadow application
        // records. install() stays null until that broadcast is sent.
        fun install() = shadowOf(context).broadcastIntents.firstOrNull { it.action == "com.android.launcher.action.INSTALL_SHORTCUT" }
        settle { install() != null }

        // The shortcut's target intent must resolve to the launch screen and carry the
        // from_custom_shortcut marker set to true.
        val shortcut = install()!!.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        assertEquals(LaunchActivity::class.java.name, context.packageManager.resolveActivity(shortcut, 0)!!.activityInfo.name)
        assertTrue(shortcut.getBooleanExtra("from_custom_shortcut", false))
        // The alias is named by string. Turning it on happens asynchronously, hence the settle
        // before the assert. Its manifest entry must point at the launch screen as its target.
        val alias = ComponentName(context, "flipboard.activities.LaunchActivityAliasForBriefing")
        settle { context.packageManager.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(alias))
        assertEquals(LaunchActivity::class.java.name, context.packageManager.getActivityInfo(alias, 0).targetActivity)

        // Launching with the shortcut's own intent shows that the marker makes the manager record
        // "app_icon" as the launch source.
        app.screens += Robolectric.buildActivity(LaunchActivity::class.java, shortcut).setup()
        assertEquals("app_icon", FlipboardManager.instance.launchSource)
    }

    /**
     * Three stages run on one home screen. With no redirect preference, the briefing goes back to
     * the home screen. With the preference set and no companion installed, it opens the store page
     * with a campaign referrer. Once the companion package and its alias activity exist, it opens
     * that instead.
     */
    @Test
    fun briefingHandsOnToTheCompanionWhenInstalledElseToItsStorePage() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().also { app.screens += it }.get()
        BriefingLauncher.launchBriefing(home, "single_item_back", "briefing_plus_unknown")
        assertEquals(HomeCarouselActivity::class.java.name, context.packageManager.resolveActivity(shadowOf(home).nextStartedActivity, 0)!!.activityInfo.name)

        FlipboardPrefs.getPreferences().edit().putBoolean("pref_key_redirect_to_flipboard", true).commit()
        val playStore = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        // The shadow package manager has no store activity by default. Registering one with a VIEW
        // filter for https on play.google.com lets the store intent resolve to it.
        shadowOf(context.packageManager).addActivityIfNotPresent(playStore)
        shadowOf(context.packageManager).addIntentFilterForActivity(playStore, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataAuthority("play.google.com", null)
        })
        BriefingLauncher.launchBriefing(home, "single_item_back", "briefing_plus_read_more_on_flipboard")
        val store = shadowOf(home).nextStartedActivity
        assertEquals(playStore.packageName, store.`package`)
        // The referrer joins a fixed utm_source and utm_medium with launchBriefing's third
        // argument as utm_campaign. For example, "briefing_plus_read_more_on_flipboard" ends up as
        // the campaign.
        assertEquals("utm_source=briefing&utm_medium=briefing_plus&utm_campaign=briefing_plus_read_more_on_flipboard", store.data!!.getQueryParameter("referrer"))

        val companion = ComponentName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
        // Installing the package alone is not enough for resolveActivity. The alias activity
        // inside it must also be registered.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "flipboard.app" })
        shadowOf(context.packageManager).addActivityIfNotPresent(companion)
        BriefingLauncher.launchBriefing(home, "single_item_back", "briefing_plus_read_more_on_flipboard")
        assertEquals(companion, context.packageManager.resolveActivity(shadowOf(home).nextStartedActivity, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) })
    }
}
