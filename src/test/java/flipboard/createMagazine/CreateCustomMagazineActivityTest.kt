package flipboard.createMagazine

import flipboard.activities.find
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.grid
import app.ads2.openProfile
import app.ads2.tiles
import app.res.AppIds
import app.res.AppStrings
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.gui.FLEditText
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** The create screen as the profile's "create" sheet opens it. */
@RunWith(RobolectricTestRunner::class)
class CreateCustomMagazineActivityTest {
    private lateinit var server: FlapServer
    private lateinit var caller: HomeCarouselActivity
    private lateinit var screen: CreateCustomMagazineActivity
    /**
     * Controllers are kept in the order they were built: the caller at index 0 and the create
     * screen at index 1, and setup reads them back by those positions.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun openTheCreateScreen() {
        server = startApp()
        signIn()
        opened.add(Robolectric.buildActivity(HomeCarouselActivity::class.java).setup())
        caller = opened[0].get() as HomeCarouselActivity
        openProfile(caller)
        caller.findViewById<View>(R.id.create_magazine_fab).performClick()
        shadowOf(caller.mainLooper).idle()
        // The sheet is the latest dialog, and its row is found by the magazine title text; if no
        // view carries that text, the `!!` throws before any click.
        find(ShadowDialog.getLatestDialog().window!!.decorView, caller.getString(AppStrings.magazineTitle))!!.performClick()
        val started = shadowOf(caller).nextStartedActivityForResult
        // Reusing the started intent keeps whatever extras the caller put on it.
        opened.add(Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, started.intent).setup())
        screen = opened[1].get() as CreateCustomMagazineActivity
    }

    @After
    fun closeAndStopServer() {
        opened.forEach { it.destroy() }
        server.stop()
    }

    @Test
    fun aCreatedMagazineComesBackToTheCaller() {
        screen.findViewById<FLEditText>(AppIds.titleInput).setText("Garden Notes")
        screen.findViewById<View>(AppIds.createButton).performClick()
        settle { screen.isFinishing && "Garden Notes" in tiles(grid(caller)) } // the profile shows it

        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val magazineId = result.resultIntent.getStringExtra("magazine_id")
        assertNotNull(FlipboardManager.instance.user.getMagazine(magazineId!!))
        // Reads the server's magazine list over plain HTTP, outside the app's client, and expects
        // the new id to appear in a remoteid field.
        assertTrue("\"remoteid\":\"$magazineId\"" in URL("${server.baseUrl}v1/curator/magazines/1001?ownerid=1001").readText())
    }

    @Test
    fun anEmptyTitleIsRefused() {
        screen.findViewById<View>(AppIds.createButton).performClick()
        // Nothing is polled here: idling the looper runs the click's posted work, and then the
        // screen must still be open with the title-required error on the field.
        shadowOf(screen.mainLooper).idle()

        assertFalse(screen.isFinishing)
        assertEquals(screen.getString(AppStrings.titleRequired), screen.findViewById<FLEditText>(AppIds.titleInput).error)
    }
}
