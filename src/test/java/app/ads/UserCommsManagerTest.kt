package app.ads

import android.content.Intent
import android.widget.TextView
import app.res.IdRes
import flipboard.activities.LaunchActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class UserCommsManagerTest {
    @get:Rule val app = StandInApp()
    private val server: FlapServer get() = app.server

    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun theServersTipForATopicAddedToHomeShowsOnceAndIsRememberedAsSeen() {
        // The launcher fetches the user comms of the server and opens the home screen.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The home screen is built from the intent the launcher started, the same way the app
        // opens it.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, Intent(shadowOf(launcher).nextStartedActivity)).setup().get()
        // There is no event to wait on for the comms fetch, so the test lets a fixed 1.5 s of real
        // time pass.
        val fetched = System.currentTimeMillis() + 1500
        settle { System.currentTimeMillis() > fetched }
        val topic = Section("flipboard/topic/travel", "topic", "Travel", null, null, false)

        UserCommsManager.showTopicAddedPrompt(home, topic, "follow_button")
        settle { popup()?.isShowing == true }
        val tip = popup()!!
        assertEquals("The topic is on your home now", tip.contentView.findViewById<TextView>(IdRes.popoverHint).text.toString())
        tip.dismiss()

        // The second call must not show anything. Idling the main looper runs whatever the call
        // posted, and the popup dismissed earlier stays the latest one, so isShowing is false.
        UserCommsManager.showTopicAddedPrompt(home, topic, "follow_button")
        shadowOf(home.mainLooper).idle()
        assertFalse(popup()!!.isShowing)
    }
}
