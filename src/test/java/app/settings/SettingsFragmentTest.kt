/*
 * Robolectric tests that open the main settings through FLPreferenceActivity.start, as the app
 * does, tap their rows, and check what the app then reads and what the screens show. open starts
 * the settings, taps a main row and returns the fragment that replaced the list; row and rows find
 * a row by title anywhere below a fragment's preference screen. Screens that rows start are built
 * from the intent the shadow recorded, and most go into opened so that stopServer destroys them.
 * Tests that need the tools pages set the debuggable flag first.
 */
package app.settings

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.ListFragment
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import app.ads.ThemeManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import app.ads.UrlCache
import app.experiments.NglExperiment
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import dialogs.EditTextDialogFragment
import flipboard.service.EditionManager
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import android.webkit.WebView
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.AppConfig
import flipboard.service.FlipboardPrefs
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import android.app.AlarmManager
import android.os.Process
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.gui.section.SectionTemplates
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.Section
import org.robolectric.shadows.ShadowProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer

/** The main settings (FLPreferenceActivity) as the app opens them, and the screens their rows open. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * A fresh server for each test from startApp, stopped after it.
     */
    private lateinit var server: FlapServer
    /**
     * Set by open or by a test itself; it is lateinit, so stopServer checks that it was set.
     */
    private lateinit var screen: ActivityController<FLPreferenceActivity>
    /**
     * Screens built besides the settings, destroyed after each test.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = startApp()
    }

    @After
    fun stopServer() {
        // Some tests destroy the settings themselves, as the push settings test does, so here it
        // is destroyed only while still alive.
        if (::screen.isInitialized && !screen.get().isDestroyed) screen.destroy()
        opened.forEach { it.destroy() }
        server.stop()
    }

    /** Opens the settings as the profile and the toolbar's menu do, and the main settings' row titled [title]. */
    private fun open(title: Int) = open(app.getString(title))

    private fun open(title: String): PreferenceFragmentCompat {
        // start only sends the intent; the next line takes that intent back from the application's
        // shadow so the activity is built exactly as started.
        FLPreferenceActivity.start(app)
        val intent = shadowOf(app).nextStartedActivity
        // setup takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup()
        row(current(), title).performClick()
        // Runs the fragment transaction the tap posted, so current() returns the new page and not
        // the main list.
        shadowOf(Looper.getMainLooper()).idle()
        return current()
    }

    /**
     * The page now shown in the container: the main list, or the page a row replaced it with.
     */
    private fun current() = screen.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    private fun row(fragment: PreferenceFragmentCompat, title: Int) = row(fragment, app.getString(title))

    /**
     * single fails unless exactly one leaf row has the title.
     */
    private fun row(fragment: PreferenceFragmentCompat, title: String) = rows(fragment.preferenceScreen).single { it.title == title }

    private fun rows(group: PreferenceGroup): List<Preference> = (0 until group.preferenceCount).map { group.getPreference(it) }
        .flatMap { if (it is PreferenceGroup) rows(it) else listOf(it) }

    /** Picks [entry] in the list dialog the list row titled [title] opens. */
    private fun choose(fragment: PreferenceFragmentCompat, title: Int, entry: String) {
        // The cast fails the test if the row is not a list row.
        val list = row(fragment, title) as ListPreference
        list.performClick()
        // Lets the dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Taps the entry at the index of the given label in the row's entries.
        dialog.listView.performItemClick(null, list.entries.indexOfFirst { it == entry }, 0)
        // Lets the choice and the dialog's dismissal run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSettingsShowTheirTitleAndABackArrowInTheToolbar() {
        FLPreferenceActivity.start(app)
        screen = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val toolbar = screen.get().findViewById<FLToolbar>(R.id.toolbar)

        // The title is the settings string, and the toolbar has a navigation icon.
        assertEquals(app.getString(R.string.settings), (toolbar.getTitleView() as TextView).text.toString())
        assertTrue(toolbar.navigationIcon != null)
    }

    @Test
    fun aPushSettingChangedThereReachesTheUserOnLeaving() {
        signIn()
        val push = open(R.string.settings_push_notifications)
        val switch = rows(push.preferenceScreen).filterIsInstance<SwitchPreferenceCompat>().first()
        // The first push setting of the signed-in user; its switch is taken to be the first switch
        // on the page.
        val setting = FlipboardManager.instance.user.getPushNotificationSettings()!!.keys.first()
        assertTrue(switch.isChecked)

        switch.performClick()
        assertTrue(FlipboardManager.instance.user.getPushNotificationSettings()!![setting]!!) // saved only on leaving
        // Pausing, stopping and destroying the settings is what makes the change reach the user.
        screen.pause().stop().destroy()

        // After leaving, the setting holds the switched value.
        assertFalse(FlipboardManager.instance.user.getPushNotificationSettings()!![setting]!!)
    }

    @Test
    fun theCacheSettingsAreWhatTheCachesUse() {
        val cache = open(R.string.settings_content_cache)
        choose(cache, R.string.cache_location_title, app.getString(R.string.cache_location_internal))
        choose(cache, R.string.cache_size_title, "256MB")

        // Both choices are read back through the same calls the caches use.
        assertEquals(CacheSettingsFragment.CacheSize.MB_256, CacheSettingsFragment.getCacheSize())
        // The internal location resolves images to the app's private images directory.
        assertEquals(app.getDir("images", 0), with(UrlCache) { app.resolveCacheDir("images", false) })
        // Back to the main list, whose cache row summarises both choices: location, then size.
        screen.get().onSupportNavigateUp()
        assertEquals(app.getString(R.string.cache_location_internal) + ", 256MB", row(current(), R.string.settings_content_cache).summary)
    }

    @Test
    fun autoplayAndDisplayModeChoicesAreWhatTheAppReads() {
        val autoplay = open(R.string.settings_reduce_data_usage)
        row(autoplay, R.string.autoplay_disabled).performClick()
        // The choice is stored as the value "disabled", which the network manager returns.
        assertEquals("disabled", FlipboardManager.instance.networkManager.reduceDataUseSetting())
        screen.get().onSupportNavigateUp()
        assertEquals(app.getString(R.string.autoplay_disabled), row(current(), R.string.settings_reduce_data_usage).summary)

        row(current(), R.string.settings_display_mode).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the display mode page changes nothing yet; only tapping the scroll row sets
        // shouldStartInNgl.
        assertFalse(NglExperiment.shouldStartInNgl)
        row(current(), R.string.display_mode_scroll).performClick()
        assertTrue(NglExperiment.shouldStartInNgl)
    }

    @Test
    fun withDebugOnTheToolsPointTheAppAtAnotherServer() {
        // Sets the debuggable flag on the application's info before the settings open; every test
        // that looks up a tools row does this first.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // A second server that the app is pointed at; the finally block stops it even when an
        // assertion fails.
        val other = FlapServer.start()
        try {
            val tools = open("Tools")
            row(tools, "Flap base URL").performClick()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.findViewById<EditText>(R.id.edit_text)!!.setText(other.baseUrl)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // The app now uses the new URL, and the row shows it as its summary.
            assertEquals(other.baseUrl, FlapEnvironment.getBaseUrl())
            assertEquals(other.baseUrl, row(tools, "Flap base URL").summary)
        } finally {
            other.stop()
        }
    }

    /** The page the in-app web screen (GenericFragmentActivity) that [activity] started loads. */
    private fun pageOpenedBy(activity: android.app.Activity): String? {
        // Builds the screen from the intent the activity started and keeps it in opened. Reading
        // the intent also takes it off the shadow's queue.
        val page = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().also { opened += it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = page.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // The fragment's view is either the WebView itself or holds one under web_view; the result
        // is null when nothing was loaded.
        return shadowOf(fragment.requireView() as? WebView ?: fragment.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl
    }

    @Test
    fun aboutShowsTheTermsPrivacyAndLicencesInTheApp() {
        open(R.string.settings_about)
        // The about row starts AboutActivity, built here from that intent.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup().also { opened += it }.get()

        about.findViewById<View>(R.id.libraries).performClick()
        // The licences come from the app's assets, and the privacy policy from the URL in the
        // app's config.
        assertEquals("file:///android_asset/licenses.html", pageOpenedBy(about))
        about.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals(AppConfig.getConfig().privacyPolicyURLString, pageOpenedBy(about))
    }

    @Test
    fun theAccountSettingsOpenTheLicencesAndAskBeforeAReset() {
        signIn()
        val account = open(R.string.settings_account)
        row(account, R.string.app_license).performClick()
        // The licence row opens the terms of use.
        assertEquals(AppConfig.getConfig().termsOfUseURLString, pageOpenedBy(screen.get()))
        row(account, R.string.legal).performClick()
        val legal = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup().also { opened += it }.get()
        val pages = (legal.supportFragmentManager.findFragmentById(R.id.fragment_container) as ListFragment).listView
        // The legal screen is a list; its second entry, at position 1, opens the privacy policy.
        pages.performItemClick(pages.adapter.getView(1, null, pages), 1, 1)
        assertEquals(AppConfig.getConfig().privacyPolicyURLString, pageOpenedBy(legal))

        row(account, R.string.reset_app).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining the reset keeps the account and starts nothing. The earlier intents were
        // already taken off the queue, so null here means the dialog started no activity.
        assertTrue(FlipboardManager.instance.hasAccount)
        assertEquals(null, shadowOf(screen.get()).nextStartedActivity)

        row(account, R.string.reset_app).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming clears the stored base URL preference, signs the user out and restarts at
        // LaunchActivity.
        assertFalse(FlipboardPrefs.getPreferences().contains(FlapEnvironment.BASE_URL_KEY))
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
        assertEquals(LaunchActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component?.className)
    }

    @Test
    fun thePrivacySwitchChangesTheProfileOnlyWhenConfirmed() {
        signIn()
        val privacy = row(open(R.string.settings_account), R.string.twitter_status) as SwitchPreferenceCompat
        assertFalse(privacy.isChecked)

        privacy.performClick()
        // The switch flips at once, before the dialog is answered.
        assertTrue(privacy.isChecked)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Declining flips it back and leaves the profile public.
        assertFalse(privacy.isChecked)
        assertFalse(FlipboardManager.instance.user.privateProfile)

        privacy.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // settle is given the profile's new private state as its condition.
        settle { FlipboardManager.instance.user.privateProfile }
        assertTrue(privacy.isChecked)
        // Afterwards the switch shows the new state and can be used again.
        assertTrue(privacy.isEnabled)
        assertTrue(FlipboardManager.instance.user.privateProfile)
    }

    @Test
    fun theWidgetIsPinnedAndItsIntervalKept() {
        // Tells the shadow AppWidgetManager that pinning widgets is supported.
        shadowOf(app.getSystemService(AppWidgetManager::class.java)).setRequestPinAppWidgetSupported(true)
        val widget = open(R.string.settings_widget)
        row(widget, R.string.widget_update_interval_hour).performClick()
        // The interval row stores its choice as the widget manager's update interval.
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.HOUR, FlipboardWidgetManager.getUpdateInterval())

        row(widget, R.string.pin_widget_title).performClick()
        // Pinning adds one widget of the medium type.
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, FlipboardWidgetMedium::class.java)).size)
    }

    @Test
    fun aChosenEditionBecomesTheCurrentOne() {
        signIn()
        FLPreferenceActivity.start(app)
        screen = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The content guide lists editions, so settle is given their presence as its condition
        // before the guide opens.
        settle { EditionManager.getEditions().isNotEmpty() }
        row(current(), R.string.settings_content_guide).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        row(current(), "Deutsch").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing an edition makes its locale current and marks every section of the user for
        // refresh.
        assertEquals("de_DE", EditionManager.currentEdition()?.locale)
        assertTrue(FlipboardManager.instance.user.sections.all { it.isRefreshRequired })
        screen.get().onSupportNavigateUp()
        // The main list's row then shows the edition's name.
        assertEquals("Deutsch", row(current(), R.string.settings_content_guide).summary)
    }

    @Test
    fun theToolsShowTheRequestLogsAndTheDialogViewerChecksItsText() {
        signIn()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val tools = open("Tools")
        row(tools, "Request Logs").performClick()
        val logs = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup().also { opened += it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        val urls = (logs.supportFragmentManager.findFragmentById(R.id.fragment_container) as ListFragment).listAdapter!!
        // The request log screen lists URLs; the sign-in at the start of the test made a login
        // request.
        assertTrue((0 until urls.count).any { "v1/flipboard/login" in urls.getItem(it).toString() })

        row(tools, "Dialog Viewer").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(current(), "Dialog with edit text").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog fragment is found by its tag in the settings activity.
        val dialog = screen.get().supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
        val ok = (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isAdded) // an empty text is refused
        dialog.editText!!.setText("hello")
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With text in the field, OK dismisses the dialog.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun withDebugOnEachToolsScreenOpensAndTheAdsSwitchIsWhatTheAppReads() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val ads = open("Ads")
        // With debug on, the Ads row opens DebugSettingsFragment.
        assertTrue(ads is DebugSettingsFragment)
        row(ads, "Enable ads").performClick()
        // Tapping Enable ads turns ads off for the whole app.
        assertFalse(FlipboardManager.instance.isAdsEnabled)
        for ((title, name) in listOf("Edu & Hints" to "EduResetFragment", "Labs" to "ExperimentalSettingsFragment",
                "Experiments" to "ExperimentOverridesFragment", "Debug Logs" to "LogFlagsFragment")) {
            // Each pass goes back to the main list and opens the next tools page, identified by
            // its fragment's simple class name.
            screen.get().onSupportNavigateUp()
            row(current(), title).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(name, current().javaClass.simpleName)
        }

        // the partner ads screen: a long press on the about screen's row
        screen.get().onSupportNavigateUp()
        row(current(), R.string.settings_about).performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup()
        about.get().findViewById<View>(R.id.partner_ads_row).performLongClick()
        val partner = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java, shadowOf(about.get()).nextStartedActivity).setup()
        // The partner ads screen shows AdsDebugFragment.
        assertTrue(partner.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is AdsDebugFragment)
        // Both activities are built outside opened, so the test destroys them itself.
        partner.destroy()
        about.destroy()
    }

    @Test
    fun aToolsChangeAsksToRestartAndRestartsOnlyWhenConfirmed() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val snap = row(open("Labs"), "Enable NGL snap-scrolling")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        snap.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining the restart keeps the new setting but schedules no alarm and kills nothing.
        assertTrue(ExperimentalSettingsFragment.isNglSnapScrollingEnabled())
        assertEquals(null, alarms.peekNextScheduledAlarm())
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        snap.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming schedules an alarm whose pending intent starts LaunchActivity, then kills the
        // process.
        assertEquals(LaunchActivity::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component?.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun theToolsListTheLayoutTemplatesAndShowOne() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        row(open("Tools"), R.string.debug_layout_templates).performClick()
        val layouts = Robolectric.buildActivity(DebugLayoutActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup()
        val list = layouts.get().findViewById<ListView>(R.id.d_sample_row_list)
        // One row for each default template.
        assertEquals(SectionTemplates.defaults.size, list.adapter.count)

        // Taps the fourth template, at index 3.
        list.performItemClick(list.adapter.getView(3, null, list), 3, 3)
        shadowOf(Looper.getMainLooper()).idle()
        // A lambda, so the text is read again from whichever activity instance is current.
        val detail = { (layouts.get().supportFragmentManager.fragments.single().requireView() as TextView).text.toString() }
        assertEquals(SectionTemplates.defaults[3].describeTemplate(), detail())
        layouts.recreate() // as after a turn of the device
        // The same template's description is shown after the recreation.
        assertEquals(SectionTemplates.defaults[3].describeTemplate(), detail())
        // Destroyed here because it is not in opened.
        layouts.destroy()
    }

    @Test
    fun aDensityChosenFromTheDisplaySettingsIsKept() {
        signIn()
        open(R.string.settings_density_title)
        val density = Robolectric.buildActivity(SettingsDensityActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup()
        val list = density.get().findViewById<ListView>(R.id.settings_list)
        list.performItemClick(null, 1, 1) // all sections
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()

        // Picking the second density in the dialog stores highDensity as the prominence override,
        // checked here on the cover stories section.
        assertEquals("highDensity", FlipboardManager.instance.user.getSectionById(Section.COVER_STORIES_ID).meta.prominenceOverrideType)
        // The all-sections row's subtitle names the chosen density.
        val subtitle = list.adapter.getView(1, null, list).findViewById<TextView>(R.id.row_subtitle)
        assertEquals(app.getString(R.string.density_high), subtitle.text.toString())
        density.destroy()
    }

    @Test
    fun theMutedAuthorsAndBlockedUsersRowsOpenTheirScreens() {
        signIn()
        open(R.string.settings_blocked_users)
        // The blocked-users row starts its screen when open taps it; the muted-authors row is
        // tapped on the same page.
        val blocked = shadowOf(screen.get()).nextStartedActivity
        row(current(), R.string.settings_muted_authors).performClick()
        val muted = shadowOf(screen.get()).nextStartedActivity
        for ((intent, type) in listOf(blocked to ManageBlockedUsersActivity::class.java, muted to MuteActivity::class.java)) {
            // Each intent must resolve to the expected activity, and that activity must build and
            // be destroyed without failing.
            assertEquals(type.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
            Robolectric.buildActivity(type, intent).setup().destroy()
        }
    }

    @Test
    fun aThemeChosenInTheDisplaySettingsIsKeptAndApplied() {
        val theme = open(R.string.settings_display_theme)
        val dark = row(theme, R.string.theme_dark) as CheckBoxPreference
        // Light is checked at first.
        assertTrue((row(theme, R.string.theme_light) as CheckBoxPreference).isChecked)

        dark.performClick()
        dark.performClick() // a second tap keeps it
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dark.isChecked)
        // Only one theme row stays checked.
        assertFalse((row(theme, R.string.theme_light) as CheckBoxPreference).isChecked)
        assertEquals(ThemeManager.Mode.DARK, ThemeManager.currentMode())
        // Dark mode reaches both ThemeManager and AppCompat's default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
