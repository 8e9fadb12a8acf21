package flipboard.service

import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.gui.board.HomeCarouselActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class AppPromptManagerTest {
    private lateinit var server: FlapServer

    @Before
    fun signInToTheStandIn() {
        server = startApp()
        signIn()
    }

    @After
    fun stopServer() = server.stop()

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
