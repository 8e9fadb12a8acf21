/*
 * A JUnit rule that starts the app with startApp before each test and keeps the returned server.
 * It then calls signIn only when signedIn is true. After each test it destroys every
 * ActivityController the test added to screens, then stops the server. addTheShareSheet registers
 * a resolve entry for ACTION_CHOOSER on the shadow package manager, so chooser intents started
 * from context resolve.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.FlapServer

/** Starts the stand-in server and the app before each test (signed in as its reader when [signedIn]); after it, closes the screens the test kept in [screens] and stops the server. */
class StandInApp(private val signedIn: Boolean = true) : ExternalResource() {
    /**
     * Set in before(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: FlapServer
    val screens = mutableListOf<ActivityController<*>>()

    override fun before() {
        server = startApp()
        if (signedIn) signIn()
    }

    override fun after() {
        screens.forEach { it.destroy() } // no screen outlives its test
        // Screens are destroyed first, while the server is still running.
        server.stop()
    }
}

/** The system's share sheet, as a device has it, so that the app's choosers open from [context]. */
fun addTheShareSheet(context: Context) = shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" } })
