/*
 * Covers the bug report that two volume-down presses open, from the gesture through the filed
 * issue and its attachments on the tracker server. Before each test the app and tracker servers
 * start, the tracker's address goes into preferences, the shortcut switch is turned on in the
 * developer settings and a user signs in, in that order. gesture presses the key on a screen and
 * returns the intent it started; report fills in and sends the form that intent opens. After each
 * test both servers stop and the Rx error handler is reset.
 */
package flipboard.jira

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.res.R
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import experiments.ExperimentLogger
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer
import standin.TrackerServer

/**
 * Native graphics mode lets the screenshot taken for a report produce real image bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportIssueActivityTest {
    /**
     * Started afresh for each test and stopped after it.
     */
    private lateinit var server: FlapServer
    private lateinit var tracker: TrackerServer

    /**
     * The tracker address is saved before the switch is turned on and before sign-in, so anything
     * those steps send already goes to the tracker server.
     */
    @Before
    fun startServers() {
        server = startApp()
        tracker = TrackerServer.start()
        // commit writes synchronously, so the address is set before the next step reads it.
        FlipboardPrefs.getPreferences().edit().putString("jira_base_url", tracker.baseUrl).commit()
        turnTheShortcutOn()
        signIn()
    }

    /** The shortcut's switch in the developer tools, tapped as a developer does. */
    private fun turnTheShortcutOn() {
        val app = RuntimeEnvironment.getApplication()
        // Sets FLAG_DEBUGGABLE on the running application's info before the settings screen is
        // started, so that screen reads the flag as already set.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        FLPreferenceActivity.start(app)
        // The settings screen is built from the intent that start asked for, not launched by
        // itself.
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Nested groups are flattened depth first, so a row is found whatever category it sits
        // under.
        fun rows(group: PreferenceGroup): List<Preference> = (0 until group.preferenceCount).map { group.getPreference(it) }
            .flatMap { if (it is PreferenceGroup) rows(it) else listOf(it) }
        // single fails if no row or more than one row carries the title.
        fun row(title: String) = rows((settings.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat).preferenceScreen).single { it.title == title }
        row("Tools").performClick()
        // The main looper is run until idle, so the Tools screen has replaced the first one before
        // its row is searched for.
        shadowOf(Looper.getMainLooper()).idle()
        row("Report a bug with volume down twice").performClick()
        settings.destroy()
    }

    @After
    fun stopServers() {
        tracker.stop()
        server.stop()
        // Clears any error handler a test set, so it does not catch errors in later tests.
        RxJavaPlugins.reset()
    }

    /** Volume-down twice on [screen] (the home screen), as the shortcut setting allows: the intent of the report screen it starts. */
    private fun gesture(screen: FlipboardActivity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()): Intent {
        // Both presses go to the same screen, because the shortcut counts presses one after
        // another.
        repeat(2) { screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        return shadowOf(screen).nextStartedActivity
    }

    /** The report screen opened by the gesture, with the reporter searched and picked, the area and the given texts. */
    private fun report(summary: String, intent: Intent = gesture()): ReportIssueActivity {
        val activity = Robolectric.buildActivity(ReportIssueActivity::class.java, intent).setup().get()
        val reporter = activity.findViewById<AutoCompleteTextView>(R.id.report_issue_reporter_input)
        // The reporter is searched and picked only while its field is focusable; otherwise the
        // form keeps the reporter it already has.
        if (reporter.isFocusable) {
            reporter.setText("ada")
            // Suggestions arrive from the tracker server, so the test waits for the adapter before
            // picking.
            settle { reporter.adapter != null }
            // Calls the click listener directly for position 0, picking the first suggestion
            // without needing a row view.
            reporter.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        // The area likewise takes its first entry through its listener.
        activity.findViewById<AutoCompleteTextView>(R.id.report_issue_area_input).onItemClickListener.onItemClick(null, null, 0, 0)
        activity.findViewById<TextView>(R.id.report_issue_summary).text = summary
        activity.findViewById<TextView>(R.id.report_issue_description).text = "The cover story shows twice"
        activity.findViewById<TextView>(R.id.report_issue_send).performClick()
        return activity
    }

    private fun chips(activity: ReportIssueActivity) = activity.findViewById<ViewGroup>(R.id.report_issue_reporter_chips)

    @Test
    fun theGestureOpensTheReportScreenWithAScreenshot() {
        val intent = gesture()

        assertEquals(ReportIssueActivity::class.java.name, intent.component?.className)
        // The screenshot is handed over as a URI extra, and its file name is fixed.
        assertTrue(intent.getParcelableExtra<android.net.Uri>("extra_screenshot_uri")!!.path!!.endsWith("report_bug_image.jpg"))
    }

    @Test
    fun aFilledReportCreatesAnIssueWithItsAttachments() {
        val errors = mutableListOf<Throwable>()
        // Errors the app's Rx streams raise with no subscriber to receive them are collected here
        // instead of crashing.
        RxJavaPlugins.setErrorHandler { errors += it }
        val activity = report("Cover story twice")
        // The test waits for both the uploaded attachments and the completion dialog before
        // pressing that dialog's button.
        settle { tracker.issues.values.firstOrNull()?.attachments?.isNotEmpty() == true && ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Done"
        // The finishing work posted by the button runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf<Throwable>(), errors) // the sending dialog went with its work, shown or not

        // APP-1 is the key the tracker server gives the first issue it creates.
        val issue = tracker.issues.getValue("APP-1")
        assertEquals("Cover story twice", issue.fields["summary"].asString)
        // The reporter picked in the form is sent by id.
        assertEquals("u-100", issue.fields.getAsJsonObject("reporter")["id"].asString)
        val files = issue.attachments.map { it.filename }
        assertTrue(files.toString(), files.containsAll(listOf("screenshot.jpg", "requestLog.json", "sharedPreferences.json", "experiments.txt")))
        // The request log holds the requests the app made, so it mentions the app server's own
        // address.
        assertTrue(String(issue.attachments.first { it.filename == "requestLog.json" }.content).contains(server.baseUrl))
        assertTrue(issue.attachments.first { it.filename == "screenshot.jpg" }.content.isNotEmpty())
    }

    @Test
    fun aReportFromAFollowedSectionCarriesTheSectionAndTheExperimentsTheServerAssigned() {
        // Clearing the logger means experiments.txt can only list what is assigned after this
        // point.
        ExperimentLogger.clear()
        // This account follows Science on the server, which the next wait checks after sign-in.
        signIn("walt@example.com", "pen and ink")
        settle { FlipboardManager.instance.user.findSection("flipboard/topic/science") != null } // followed on the server
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/science", "test", null, null, false, null)
        val science = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The report items of the section screen are filled only after the section loads.
        settle { science.getReportItems()?.isNotEmpty() == true }

        // Pressing the keys on the section screen is what lets the report carry that section.
        report("Comet story twice", gesture(science))
        settle { tracker.issues.values.firstOrNull()?.attachments?.isNotEmpty() == true }

        val files = tracker.issues.getValue("APP-1").attachments
        // inUserToc true marks the section as followed by the user.
        assertTrue(String(files.first { it.filename == "selectedSection.json" }.content).contains("\"inUserToc\":true"))
        assertTrue(String(files.first { it.filename == "experiments.txt" }.content).lines().contains("812:2"))
    }

    @Test
    fun anEmptySummaryIsRefused() {
        // A single space counts as empty.
        val activity = report(" ")

        // The error is shown on the layout around the summary field, not on the field itself.
        assertEquals(activity.getString(R.string.required), activity.findViewById<TextInputLayout>(R.id.report_issue_summary_layout).error)
        // A refused form sends nothing, so the tracker server has no issue.
        assertTrue(tracker.issues.isEmpty())
    }

    @Test
    fun theChosenReporterIsRememberedForTheNextReport() {
        report("Cover story twice")
        // The test waits for the first report to reach the tracker, so its reporter has been
        // stored before the next form opens.
        settle { tracker.issues.isNotEmpty() }

        val next = Robolectric.buildActivity(ReportIssueActivity::class.java, gesture()).setup().get()

        // The remembered reporter is shown as the first chip in the new form.
        assertEquals("Ada Tester", (chips(next).getChildAt(0) as Chip).text.toString())
    }
}
