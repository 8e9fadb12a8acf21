/*
 * Starts the app the way a device would, then records what is on screen. It starts the providers,
 * starts a FlapServer and points the app's base URL at it, and signs in through AuthResult. It
 * then builds the manifest's launcher activity and follows each activity that activity starts,
 * until none is started. Finally it prints the texts shown and draws the decor view into a PNG.
 * Its own settle polls the main looper until a condition holds or a time limit passes.
 */
package flipboard.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import app.ads.AuthResult
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardPrefs
import standin.FlapServer
import java.io.File

/**
 * The README's start: the application and its providers start as the manifest declares them, then
 * the MAIN/LAUNCHER activity the way the launcher starts it, against the stand-in server of stubs/. Prints what it reached and the texts
 * on screen, and writes target/start.png. Not a test: run it with JUnitCore (build/start.sh).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        println("application: ${application.javaClass.name}")
        // Robolectric registers the manifest's providers without starting them: started here as the host does
        flipboard.activities.LaunchActivityTest.startProviders()
        val server = FlapServer.start()
        // The base URL is written before sign-in, so the sign-in request already goes to this
        // server.
        FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, server.baseUrl).commit()
        println("stand-in server: ${server.baseUrl}")
        // Signed in as the stand-in's reader through the app's own sign-in, as the login screen does it
        var signedIn: Boolean? = null
        AuthResult.signIn("reader@example.com", "correct horse", null, false, object : AuthResult.LoginListener {
            override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) { signedIn = true }
            override fun onLoginFailure(errorDesc: String?, smartLockCredential: AuthResult.CredentialData?) { signedIn = false }
        })
        settle { signedIn != null }
        println("signed in: $signedIn")
        // Null when no activity in the manifest has the MAIN/LAUNCHER filter.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
        if (launch == null) {
            println("no MAIN/LAUNCHER activity in the manifest yet")
            return
        }
        // setup() runs the activity through create, start and resume.
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        shadowOf(application.mainLooper).idle()
        // An activity that hands on to another and finishes: follow it, as the launcher's task would.
        while (true) {
            // nextStartedActivity hands each recorded intent out once, so the loop ends when an
            // activity starts nothing further.
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            shadowOf(application.mainLooper).idle()
        }
        // The condition is never true, so this always runs the full two seconds.
        settle(seconds = 2) { false } // what the screen fetched arrives
        println("activity: ${activity.javaClass.name}")
        val root = activity.window.decorView
        texts(root).forEach { println("  text: $it") }
        // createBitmap throws for a width or height of 0, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // File.outputStream throws FileNotFoundException if the target directory does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    /** Runs the main looper until [done], at least once and at most for [seconds], while the app's background work answers. */
    private fun settle(seconds: Int = 30, done: () -> Boolean) {
        // seconds * 1000 is an Int product, widened to Long when added to the clock.
        val end = System.currentTimeMillis() + seconds * 1000
        // A do-while, so the looper idles and done is checked once even when seconds is 0.
        do {
            shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
            if (done()) return
            // The 20 ms pause gives background threads time to post their answers to the looper.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Unlike ViewTree's texts, a hidden view ends the descent for its whole subtree, and blank
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
