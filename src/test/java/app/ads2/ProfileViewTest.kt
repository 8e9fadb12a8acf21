package app.ads2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.AppStrings
import app.res.R
import dragdrop.DragReorderCallback
import flipboard.activities.find
import flipboard.activities.addTheShareSheet
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BriefingProfileShim
import flipboard.activities.ProfileActivity
import flipboard.activities.SectionActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.gui.GridItemView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesRepository
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.UserDefaultRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import standin.FlapServer
import utils.isLoggedOut
import java.net.URL

/** The profile's magazine grid, once the profile tab is chosen. */
fun grid(activity: Activity) = (activity.findViewById<ViewGroup>(R.id.view_flipper)).getChildAt(0) as RecyclerView

/** Chooses the profile tab of a signed-in user and waits for the magazines it fetches when it opens, as a reader's edits come after them; its grid. */
fun openProfile(activity: Activity): RecyclerView {
    // The subscription is made before the tab click, so the request event cannot be missed.
    var fetched = false
    // Any UserDefaultRequest on the bus counts as the profile's fetch.
    val fetch = ActivityEvents.eventBus.events().filter { it is UserDefaultRequest }.subscribe { fetched = true }
    activity.findViewById<View>(R.id.profile_tab).performClick()
    settle { fetched }
    // Disposed so that later events no longer reach the flag.
    fetch.dispose()
    return grid(activity)
}

/** The titles the grid's tiles show, in order. */
fun tiles(grid: RecyclerView) = (0 until grid.childCount).map { grid.getChildAt(it) }.sortedBy { grid.getChildAdapterPosition(it) }
    .map { (it as GridItemView).titleTextView.text.toString() }

/** The list inside a shown menu. */
private fun listIn(view: View): ListView? = view as? ListView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

/** Taps [title] in the menu of the grid's tile at [position]. */
fun tapInTileMenu(grid: RecyclerView, position: Int, title: String) {
    // position is a child index, so it matches the adapter position only while every tile up to it
    // is attached.
    grid.getChildAt(position).findViewById<View>(R.id.action_menu).performClick()
    settle { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
    // The latest popup window is the menu that the tile's action button opened. Its list holds
    // MenuItem entries.
    val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    // single requires exactly one entry with this title. performItemClick is given the entry's
    // index, with a null view and id 0.
    list.performItemClick(null, (0 until list.adapter.count).single { (list.adapter.getItem(it) as MenuItem).title == title }, 0)
}

@RunWith(RobolectricTestRunner::class)
class ProfileViewTest {
    /**
     * Each test instance starts its own server. The home screen is only built here; openProfileTab
     * sets it up.
     */
    private val server: FlapServer = startApp()
    private val home = Robolectric.buildActivity(HomeCarouselActivity::class.java)

    /** The screen goes, so that no later test finds it alive. */
    @After
    fun stop() {
        // The screen is destroyed before the server stops.
        home.destroy()
        server.stop()
    }

    /** The home screen with its profile tab chosen; a signed-in user's once the magazines the profile fetches have come ([openProfile]). */
    private fun openProfileTab(): HomeCarouselActivity {
        val activity = home.setup().get()
        // Signed out, the tab is only clicked, since no magazine fetch follows. Signed in,
        // openProfile waits for that fetch.
        if (isLoggedOut()) activity.findViewById<View>(R.id.profile_tab).performClick() else openProfile(activity)
        return activity
    }

    /**
     * The magazine titles in the server's order, fetched through the API for the signed-in user's
     * uid.
     */
    private fun serverMagazines() = FlipboardManager.instance.flapClient.api.getMagazines(FlipboardManager.instance.user.uid).blockingFirst().magazines.map { it.title }

    /** The metric bar's count under [label]. */
    private fun count(activity: HomeCarouselActivity, label: String): String? {
        val bar = activity.findViewById<ViewGroup>(R.id.metric_bar)
        // Finds the bar item whose name label equals label. Returns null when no item matches or
        // the value is missing.
        return (0 until bar.childCount).map { bar.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.metric_bar_item_name).text == label }
            ?.findViewById<TextView>(R.id.metric_bar_item_value)?.text?.toString()
    }

    @Test
    fun theProfileTabShowsTheUserTheirCountsAndMagazines() {
        signIn()
        val activity = openProfileTab()
        // The grid and the counts load separately, so the test waits for both.
        settle { tiles(grid(activity)).isNotEmpty() && count(activity, "Flips") == "1" }

        assertEquals("Rita Reader", activity.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals("@reader", activity.findViewById<TextView>(R.id.profile_username).text.toString())
        assertEquals("1", count(activity, "Magazines"))
        assertEquals("1", count(activity, "Flips"))
        assertEquals("0 followers", activity.findViewById<TextView>(R.id.profile_followers_count).text.toString())
        assertEquals(listOf("Things to Read Later"), tiles(grid(activity)))
    }

    @Test
    fun draggingAMagazineMovesItOnTheServer() {
        signIn()
        FlipboardManager.instance.flapClient.api.createMagazine("Weekend Trips", "", "public").blockingFirst()
        val activity = openProfileTab()
        val grid = grid(activity)
        settle { tiles(grid).size == 2 }
        assertEquals(listOf("Things to Read Later", "Weekend Trips"), tiles(grid))

        // The first magazine is dragged over the second and dropped there.
        val adapter = grid.adapter as DragReorderCallback.Listener
        val first = grid.findViewHolderForAdapterPosition(0)!!
        val second = grid.findViewHolderForAdapterPosition(1)!!
        assertTrue(adapter.isItemDraggable(first))
        // onItemMove swaps the two tiles in the grid. onItemMoveFinished, from 0 to 1, sends the
        // new order to the server.
        adapter.onItemMove(first, second)
        adapter.onItemMoveFinished(0, first, 1, second)
        settle { serverMagazines().first() == "Weekend Trips" }
        assertEquals(listOf("Weekend Trips", "Things to Read Later"), serverMagazines())

        // Renaming the other magazine from its tile sets the grid again from the user's magazines, which keep the move.
        tapInTileMenu(grid, 0, "Edit Weekend Trips")
        // Taps the edit-title entry of the magazine menu the tile opened.
        find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(AppStrings.magazine_editing_edit_title))!!.performClick()
        settle { activity.supportFragmentManager.findFragmentByTag("edit_dialog") != null }
        edit(activity, "Weekend Walks")
        settle { "Weekend Walks" in tiles(grid) && "Weekend Walks" in serverMagazines() }
        // The grid, rebuilt after the rename, lists the magazines in the server's order.
        assertEquals(serverMagazines(), tiles(grid))

        tapInTileMenu(grid, 1, "Move to front") // the drop rebound the tiles it moved, so the menu knows their places
        settle { serverMagazines().first() == "Things to Read Later" }
        assertEquals(listOf("Things to Read Later", "Weekend Walks"), tiles(grid))
    }

    @Test
    fun aMagazineMenuBringsItToTheFront() {
        signIn()
        FlipboardManager.instance.flapClient.api.createMagazine("Weekend Trips", "", "public").blockingFirst()
        val grid = grid(openProfileTab())
        settle { tiles(grid).size == 2 }

        // Tile 1 moves to index 0 both in the grid and on the server.
        tapInTileMenu(grid, 1, "Move to front")
        settle { serverMagazines().first() == "Weekend Trips" }

        assertEquals(listOf("Weekend Trips", "Things to Read Later"), tiles(grid))
        assertEquals(listOf("Weekend Trips", "Things to Read Later"), serverMagazines())
        // The local user's magazines must match the server's order too.
        assertEquals(serverMagazines(), FlipboardManager.instance.user.magazines.map { it.title }) // what the next reload shows

        tapInTileMenu(grid, 1, "Move to front") // the tile the move pushed down offers it too, for its own magazine
        settle { serverMagazines().first() == "Things to Read Later" }
        assertEquals(listOf("Things to Read Later", "Weekend Trips"), tiles(grid))
    }

    private fun homeOnTheServer() = URL("${server.baseUrl}v1/userstate/getCarouselFavorites/1001").readText()

    @Test
    fun aMagazinesMenuPutsItOnHomeAndTakesItOff() {
        signIn()
        val grid = grid(openProfileTab())
        settle { tiles(grid).isNotEmpty() }

        // on home, or not, on the server and in the app alike
        fun onHome(on: Boolean) = settle { ("flipboard/magazine/m-1" in homeOnTheServer()) == on && FavoritesRepository.containsRemoteId("flipboard/magazine/m-1") == on }
        tapInTileMenu(grid, 0, "Add to home")
        onHome(true)
        tapInTileMenu(grid, 0, "Remove from home")
        onHome(false)
        tapInTileMenu(grid, 0, "Add to home") // the menu offers it again
        onHome(true)
    }

    @Test
    fun sharingTheProfileSendsALinkThatOpensIt() {
        signIn()
        val activity = openProfileTab()
        addTheShareSheet(activity)
        activity.findViewById<View>(R.id.header_share_profile_button).performClick()
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

        // handleUri must accept the shared link and start the section screen for the user's
        // profile section.
        assertTrue(FlipboardUrlHandler.handleUri(activity, Uri.parse(text), "share", null))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // Compared with idsMatch rather than equality, with the slash in the expected id
        // percent-encoded.
        assertTrue(Section.idsMatch("flipboard/user%2F1001", opened.getStringExtra("extra_section_id")))
    }

    @Test
    fun signedOutTheProfileAsksToSignIn() {
        // No sign-in here, so the tab shows its signed-out state.
        val activity = openProfileTab()
        val loginButton = activity.findViewById<View>(R.id.login_button)
        assertEquals(View.VISIBLE, loginButton.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_share_profile_button).visibility)

        loginButton.performClick()

        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theBriefingShimOpensTheProfileScreen() {
        // On setup the shim starts the profile activity and finishes itself.
        val shim = Robolectric.buildActivity(BriefingProfileShim::class.java).setup().get()
        assertEquals(ProfileActivity::class.java.name, shadowOf(shim).nextStartedActivity.component?.className)
        assertTrue(shim.isFinishing)

        // Built directly while signed out, the profile screen shows its login button.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        assertEquals(View.VISIBLE, profile.get().findViewById<View>(R.id.login_button).visibility)
        profile.destroy()
    }
}
