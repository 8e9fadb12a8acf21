package flipboard.service

import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPromptManagerTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aReloginAskedWhileTheScreenIsHiddenLeavesTheNextOneFreeToShow() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().pause()

        AppPromptManager.reloginService("nytimes", null, null, false)
        assertFalse(FlipboardManager.instance.isReloggingIn())

        home.resume()
        AppPromptManager.reloginService("nytimes", null, null, false)
        settle { home.get().supportFragmentManager.findFragmentByTag("relogin") != null }
        assertNotNull(home.get().supportFragmentManager.findFragmentByTag("relogin"))
        assertTrue(FlipboardManager.instance.isReloggingIn())
    }
}
