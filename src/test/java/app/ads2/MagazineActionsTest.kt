package app.ads2

import flipboard.activities.addTheShareSheet
import flipboard.activities.find
import android.app.Dialog
import android.content.Intent
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.account.ContributorsFragment
import flipboard.activities.texts
import com.nispok.snackbar.SnackbarManager
import flipboard.activities.GenericFragmentActivity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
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
import org.junit.Assert.assertEquals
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

/** Types [text] in the edit dialog [activity] shows and confirms it. */
fun edit(activity: FragmentActivity, text: String): EditTextDialogFragment {
    // The dialog is found by its fragment tag, so it must already be showing; otherwise the cast
    // fails.
    val dialog = activity.supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
    dialog.editText!!.setText(text)
    (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling the main looper runs the work the positive button posted, so the dialog's state is
    // settled when it is returned. Callers check isAdded to tell whether the text was refused.
    shadowOf(activity.mainLooper).idle()
    return dialog
}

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
        // The magazine is added to the local user as well as the server. The Section is built from
        // its remote id, so menu actions act on this magazine.
        FlipboardManager.instance.user.addMagazine(magazine)
        section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
    }

    /**
     * Activities a test starts along the way. Teardown destroys them together with the home
     * screen.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun closeAndStopServer() {
        screens.forEach { it.destroy() }
        opened.destroy()
        server.stop()
    }

    /**
     * The owner's magazines as raw JSON. Tests match substrings of it, so the exact-text
     * assertions depend on the order the server writes its fields.
     */
    private fun serverMagazines() = URL("${server.baseUrl}v1/curator/magazines/1001?ownerid=1001").readText()

    /** Taps [entry] in the magazine's menu, opened as the section screen opens it unless [open] says otherwise. */
    private fun openMenu(entry: Int, open: () -> Unit = { showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "section") }) {
        open()
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(entry))
        idle()
    }

    private fun idle() = shadowOf(activity.mainLooper).idle()

    /**
     * find returns the view showing text, and the !! fails the test when no such entry exists.
     */
    private fun tap(dialog: Dialog, text: String) = find(dialog.window!!.decorView, text)!!.performClick()

    /**
     * Presses the positive button of the dialog fragment with this tag, which must already be
     * showing.
     */
    private fun confirm(tag: String) {
        ((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun titleAndDescriptionChangeOnTheServerAndTheProfile() {
        // The profile is opened first so the grid is there to show the rename.
        val grid = openProfile(activity)
        settle { "Weekend" in tiles(grid) }
        openMenu(AppStrings.magazine_editing_edit_title)
        edit(activity, "Sunday Papers")
        // The change must reach both the server and the grid's tiles before the next menu is
        // opened.
        settle { "Sunday Papers" in serverMagazines() && "Sunday Papers" in tiles(grid) }
        // the tile's own menu edits the magazine that the grid holds
        openMenu(titleEditDescription) { tapInTileMenu(grid, tiles(grid).indexOf("Sunday Papers"), "Edit Sunday Papers") }
        edit(activity, "Read slowly")
        settle { "Read slowly" in serverMagazines() }

        // Title and description appearing next to each other show that both edits landed on the
        // same magazine.
        assertTrue(serverMagazines().contains("\"title\":\"Sunday Papers\",\"description\":\"Read slowly\""))
    }

    @Test
    fun anEmptyTitleIsRefused() {
        openMenu(AppStrings.magazine_editing_edit_title)
        // A title of only spaces counts as empty: the dialog stays added, and the server keeps the
        // old title.
        val dialog = edit(activity, "  ")

        assertTrue(dialog.isAdded)
        assertTrue("\"title\":\"Weekend\"" in serverMagazines())
    }

    @Test
    fun privacySwitchesOnTheServerAndBack() {
        openMenu(AppStrings.privacyItem)
        val toggle = ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(IdRes.actionPrivacyToggle)
        toggle.performClick()
        // The toggle is checked only once the server reports private and the fragment tagged
        // editing_magazine has gone away.
        settle { "\"magazineVisibility\":\"private\"" in serverMagazines() && activity.supportFragmentManager.findFragmentByTag("editing_magazine") == null }
        assertTrue(toggle.isChecked)

        toggle.performClick()
        settle { "\"magazineVisibility\":\"public\"" in serverMagazines() }
        assertFalse(toggle.isChecked)
    }

    @Test
    fun theMagazineIsDeletedOnTheServer() {
        openMenu(AppStrings.action_sheet_delete_section)
        confirm("delete_magazine_dialog")
        // Deletion is awaited on the local user, then checked on the server.
        settle { FlipboardManager.instance.user.findMagazine(magazine.magazineTarget) == null }

        assertFalse("Weekend" in serverMagazines())
        assertTrue(FlipboardManager.instance.user.findMagazine(magazine.magazineTarget) == null)
    }

    @Test
    fun aBoardIsRenamedAndDeletedFromItsMenu() {
        // A board is created on the server with one topic source, and results.first() is that new
        // board.
        val board = Section(FlipboardManager.instance.flapClient.api.createBoard("Rivers", null, listOf("flipboard/topic/science")).blockingFirst().results.first())
        val boards = { URL("${server.baseUrl}v1/flipboard/boards/1001").readText() }
        SectionEditor.showBoardEditOptions(activity, board, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(AppStrings.magazine_editing_edit_title))
        // The edit dialog appears after the tap, not at once, so the test waits for its tag.
        settle { activity.supportFragmentManager.findFragmentByTag("edit_dialog") != null }
        edit(activity, "Rivers and Lakes")
        settle { "Rivers and Lakes" in boards() }
        assertTrue("\"title\":\"Rivers and Lakes\"" in boards())

        SectionEditor.showBoardEditOptions(activity, board, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(AppStrings.action_sheet_delete_section))
        idle()
        confirm("delete_board")
        // "Rivers" !in boards() also covers the renamed title "Rivers and Lakes", since that
        // contains "Rivers".
        settle { "Rivers" !in boards() }

        assertFalse("Rivers" in boards())
    }

    private fun openContributors(): ContributorsFragment {
        openMenu(AppStrings.editContributorsItem)
        // The contributors entry starts a new activity. Its intent builds the screen, which
        // screens keeps so teardown can destroy it.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().also { screens.add(it) }
        // single() requires the screen to hold exactly one fragment.
        return screen.get().supportFragmentManager.fragments.single() as ContributorsFragment
    }

    private fun snackbarAction() {
        // Presses the snackbar's action button by the library's view id. Which action that is,
        // remove or undo, depends on the snackbar currently showing.
        SnackbarManager.getCurrentSnackbar().findViewById<View>(com.nispok.snackbar.R.id.sb__action).performClick()
        idle()
    }

    @Test
    fun aContributorIsInvitedThenRemovedWithUndo() {
        val contributors = { server.magazineContributors(magazine.remoteid) }
        val invite = openContributors()
        assertTrue("Contributors" in texts(invite.requireView())) // the screen's title
        // Called before the add item is chosen; that item sends the invite through a chooser,
        // whose EXTRA_INTENT carries the link text.
        addTheShareSheet(activity)
        val add = invite.requireView().findViewById<Toolbar>(app.res.R.id.toolbar).menu.findItem(app.res.R.id.menu_section_add)
        invite.requireActivity().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, add)
        settle { shadowOf(invite.requireActivity()).peekNextStartedActivity() != null }
        val link = shadowOf(invite.requireActivity()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.startsWith("Contribute to my magazine Weekend: "))
        // The invite link's query string is replayed to the server's accept endpoint for
        // contributor 1002, as if the invited user had opened the link.
        URL("${server.baseUrl}v1/curator/acceptContributorInvite/1002?" + link.substringAfter('?')).readText() // walt opens it
        assertTrue(1002L in contributors())

        val fragment = openContributors()
        val list = fragment.requireView().findViewById<ListView>(app.res.R.id.list)
        assertEquals(4, list.adapter.count) // owner heading, owner, "1 contributor", walt
        // Long-pressing row 3, the contributor, takes it out of the list and shows a snackbar.
        list.adapter.getView(3, null, list).performLongClick()
        idle()
        snackbarAction() // remove
        assertEquals(3, list.adapter.count)
        snackbarAction() // undo
        assertEquals(4, list.adapter.count)
        // After undo the server still has the contributor, so the removal had not been sent yet.
        assertTrue(1002L in contributors())

        list.adapter.getView(3, null, list).performLongClick()
        idle()
        snackbarAction()
        // The removal reaches the server only when the screen pauses.
        screens.last().pause() // leaving the screen sends the removal
        settle { 1002L !in contributors() }
        assertFalse(1002L in contributors())
    }

    @Test
    fun aBoardSourceIsAddedAndAnotherRemoved() {
        val board = Section(FlipboardManager.instance.flapClient.api.createBoard("Rivers", null, listOf("flipboard/topic/science")).blockingFirst().results.first())
        val travel = Section("flipboard/topic/travel", "topic", "Travel", "flipboard", null, false).also { FlipboardManager.instance.user.followSection(it) }
        val boards = { URL("${server.baseUrl}v1/flipboard/boards/1001").readText() }
        SectionEditor.showBoardEditOptions(activity, board, UsageEvent.MethodEventData.overflow_menu, "section")
        idle()
        tap(ShadowDialog.getLatestDialog(), activity.getString(AppStrings.action_sheet_edit_sources))
        idle()
        val sources = ShadowDialog.getLatestDialog() as AlertDialog
        // Tapping toggles each row: the board's current source goes off and a followed section
        // comes on.
        tap(sources, "Science") // the board's source, listed selected: off
        tap(sources, "Travel") // one of the user's sections: on
        sources.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { travel.remoteId in boards() }

        // The exact list shows the board now has only the travel section as a source.
        assertTrue("\"sections\":[\"flipboard/topic/travel\"]" in boards())
    }

    @Test
    fun aFavoriteIsTakenOffHomeFromTheReorderSheet() {
        val favorites = { URL("${server.baseUrl}v1/userstate/getCarouselFavorites/1001").readText() }
        // The sheet is shown directly, the way the carousel's edit-home action shows it.
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show() // the carousel's edit home
        val sheet = ShadowDialog.getLatestDialog()
        settle { find(sheet.window!!.decorView, "Science") != null }
        // Walks up from the "Science" text view through its parents to the row that holds the
        // remove button.
        val row = generateSequence(find(sheet.window!!.decorView, "Science")) { it.parent as? View }.first { it is SectionItemView } as SectionItemView
        row.removeButton.performClick()
        idle()
        // Removing a favorite needs confirmation in the dialog tagged remove_from_home.
        confirm("remove_from_home")
        settle { "flipboard/topic/science" !in favorites() }

        assertFalse("flipboard/topic/science" in favorites())
    }
}
