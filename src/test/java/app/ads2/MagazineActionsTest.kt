package app.ads2

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.res.AppStrings
import app.res.IdRes
import dialogs.EditTextDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer
import java.net.URL

/** The menu the section screen opens for one of the user's magazines, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MagazineActionsTest {
    private lateinit var server: FlapServer
    private lateinit var activity: FlipboardActivity
    private lateinit var opened: ActivityController<HomeCarouselActivity>
    private lateinit var magazine: Magazine
    private lateinit var section: Section

    @Before
    fun openTheMagazine() {
        server = startApp()
        signIn()
        opened = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup()
        activity = opened.get()
        // Made the way the create screen makes it
        magazine = FlipboardManager.instance.flapClient.api.createMagazine("Weekend", "Long reads", "public").blockingFirst().magazine!!
        FlipboardManager.instance.user.addMagazine(magazine)
        section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
    }

    @After
    fun closeAndStopServer() {
        opened.destroy()
        server.stop()
    }

    private fun serverMagazines() = URL("${server.baseUrl}v1/curator/magazines/1001?ownerid=1001").readText()

    private fun openMenu(entry: Int) {
        showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(entry))
        idle()
    }

    private fun idle() = shadowOf(activity.mainLooper).idle()

    private fun tap(dialog: Dialog, text: String) = find(dialog.window!!.decorView, text)!!.performClick()

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> generateSequence(view as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun edit(text: String): EditTextDialogFragment {
        val dialog = activity.supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
        dialog.editText!!.setText(text)
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    private fun confirm(tag: String) {
        ((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun titleAndDescriptionChangeOnTheServer() {
        openMenu(AppStrings.magazine_editing_edit_title)
        edit("Sunday Papers")
        settle { "Sunday Papers" in serverMagazines() }
        openMenu(titleEditDescription)
        edit("Read slowly")
        settle { "Read slowly" in serverMagazines() }

        assertTrue(serverMagazines().contains("\"title\":\"Sunday Papers\",\"description\":\"Read slowly\""))
    }

    @Test
    fun anEmptyTitleIsRefused() {
        openMenu(AppStrings.magazine_editing_edit_title)
        val dialog = edit("  ")

        assertTrue(dialog.isAdded)
        assertTrue("\"title\":\"Weekend\"" in serverMagazines())
    }

    @Test
    fun privacySwitchesOnTheServer() {
        openMenu(AppStrings.privacyItem)
        ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(IdRes.actionPrivacyToggle).performClick()
        settle { "\"magazineVisibility\":\"private\"" in serverMagazines() }

        assertTrue("\"magazineVisibility\":\"private\"" in serverMagazines())
    }

    @Test
    fun theMagazineIsDeletedOnTheServer() {
        openMenu(AppStrings.action_sheet_delete_section)
        confirm("delete_magazine_dialog")
        settle { FlipboardManager.instance.user.findMagazine(magazine.magazineTarget) == null }

        assertFalse("Weekend" in serverMagazines())
        assertTrue(FlipboardManager.instance.user.findMagazine(magazine.magazineTarget) == null)
    }

    @Test
    fun aBoardIsRenamedAndDeletedFromItsMenu() {
        val board = Section(FlipboardManager.instance.flapClient.api.createBoard("Rivers", null, listOf("flipboard/topic/science")).blockingFirst().results.first())
        val boards = { URL("${server.baseUrl}v1/flipboard/boards/1001").readText() }
        SectionEditor.showBoardEditOptions(activity, board, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(AppStrings.magazine_editing_edit_title))
        settle { activity.supportFragmentManager.findFragmentByTag("edit_dialog") != null }
        edit("Rivers and Lakes")
        settle { "Rivers and Lakes" in boards() }
        assertTrue("\"title\":\"Rivers and Lakes\"" in boards())

        SectionEditor.showBoardEditOptions(activity, board, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(AppStrings.action_sheet_delete_section))
        idle()
        confirm("delete_board")
        settle { "Rivers" !in boards() }

        assertFalse("Rivers" in boards())
    }
}
