/*
 * Checks where LaunchActivity sends the reader: home without an account, home flagged for a Play
 * Store referral with one, and a section when a stored referral points at one. Its companion holds
 * helpers the other screen tests import. startApp starts the server and providers, builds
 * FlipboardManager and points the app at the server. signIn logs in through AuthResult. settle is
 * the polling wait every asynchronous assertion relies on.
 */
package flipboard.activities

import app.ads.AuthResult
import flipboard.io.FavoritesRepository
import flipboard.gui.board.HomeCarouselActivity
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatDelegate
import flipboard.service.FlapEnvironment
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.UserDefaultRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @get:Rule val app = StandInApp(signedIn = false)
    private val server: FlapServer get() = app.server

    @Test
    fun withoutAnAccountTheLauncherOpensTheHomeOfThePhoneHomeType() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        // The launcher finishes itself once it has started home.
        assertTrue(launch.isFinishing)
    }

    @Test
    fun withAnAccountTheLauncherOpensHomeReadyForAPlayStoreReferral() {
        signIn()

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("subscribe_to_play_store_referral", false))
    }

    @Test
    fun withAnAccountAStoredReferralToOneOfTheAppsLinksOpensItsSection() {
        signIn()
        // a Play Store referral, as the server lengthened it
        FlipboardManager.instance.sharedPreferences.edit()
            .putString("key_playstore_flipit_redirect", """{"success":true,"result":"flipboard://showSection/flipboard%2Ftopic%2Fscience"}""").commit()

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        val next = shadowOf(launch).nextStartedActivity
        // Comparing pairs makes a single failure message that shows both the class and the section
        // id.
        assertEquals(SectionActivity::class.java.name to "flipboard/topic/science", next.component?.className to next.getStringExtra("extra_section_id"))
    }

    companion object {
        /** The stand-in server, the manifest's start-up providers (as the host starts them) and the manager pointed at the server. */
        fun startApp(): FlapServer {
            // The server starts first so its baseUrl exists for the preference written at the end.
            val server = FlapServer.start()
            startProviders()
            FlipboardManager(RuntimeEnvironment.getApplication())
            FavoritesRepository.clearFavorites() // a new install has no home favourites
            // nor the screens of earlier tests, which a theme change would re-create, nor their night mode
            (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // Written last, this points the app's API requests at the server just started.
            FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, server.baseUrl).commit()
            return server
        }

        /** Signs in as the stand-in's reader (or another of its accounts) through the app's own sign-in, and waits for the user's magazines that it fetches. */
        fun signIn(email: String = "reader@example.com", password: String = "correct horse") {
            // Login success and the magazine fetch finish independently, so one flag tracks each
            // and both must hold before returning.
            var done = false
            var magazines = false
            // Subscribed before the login starts so the UserDefaultRequest event cannot be missed.
            val fetched = ActivityEvents.eventBus.events().filter { it is UserDefaultRequest }.subscribe { magazines = true }
            AuthResult.signIn(email, password, null, false, object : AuthResult.LoginListener {
                override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) { done = true }
                // A failed login throws out of the listener with the server's description as its
                // message.
                override fun onLoginFailure(errorDesc: String?, smartLockCredential: AuthResult.CredentialData?) = throw AssertionError(errorDesc)
            })
            settle { done && magazines }
            // Disposed so later events in the same test no longer reach the local flag.
            fetched.dispose()
            assertTrue(FlipboardManager.instance.hasAccount)
        }

        /** Runs the main looper until [done] holds, at least once, while the app's background work answers; fails if it never holds. */
        fun settle(done: () -> Boolean) {
            // A 30-second wall-clock cap on the wait.
            val end = System.currentTimeMillis() + 30_000
            do {
                shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
                // The condition is tested only after a looper pass, so even one already true gets
                // the main thread run once.
                if (done()) return
                // The pause gives background threads time to answer between passes.
                Thread.sleep(10)
            } while (System.currentTimeMillis() < end)
            // stackTrace[1] is settle's caller, so the message names the test line that waited.
            throw AssertionError("the condition waited for at ${Throwable().stackTrace[1]} did not hold in 30 s")
        }

        /** The manifest's providers, started in their init order as the device starts them (Robolectric only registers them). */
        fun startProviders() {
            // A device has a handler for uncaught exceptions before the app starts (it ends the process); this host prints them
            if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
            val app = RuntimeEnvironment.getApplication()
            // A higher initOrder starts earlier, hence the descending sort. setupContentProvider
            // creates each provider and attaches it under its authority.
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.sortedByDescending { it.initOrder }
                .forEach { Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority) }
        }
    }
}
