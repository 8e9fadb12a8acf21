package flipboard.activities

import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import org.junit.rules.ExternalResource
import org.robolectric.android.controller.ActivityController
import standin.FlapServer

/** Starts the stand-in server and the app before each test (signed in as its reader when [signedIn]); after it, closes the screens the test kept in [screens] and stops the server. */
class StandInApp(private val signedIn: Boolean = true) : ExternalResource() {
    lateinit var server: FlapServer
    val screens = mutableListOf<ActivityController<*>>()

    override fun before() {
        server = startApp()
        if (signedIn) signIn()
    }

    override fun after() {
        screens.forEach { it.destroy() } // no screen outlives its test
        server.stop()
    }
}
