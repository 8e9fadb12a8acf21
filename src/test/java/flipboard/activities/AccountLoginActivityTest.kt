/*
 * Drives the account login screen against a FlapServer through sign-up, password sign-in, a wrong
 * password, the mailed login link, the Facebook button and field checks. Before each test the app
 * is started and the device marked online. openLogin builds the home screen, starts the login
 * screen for a result from it and moves to the e-mail page. The small helpers type into a field,
 * press the e-mail step's next button and wait, and test whether the password field shows.
 * Outcomes are checked on the signed-in user, the screen's result and the server's own records.
 */
package flipboard.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import android.view.View
import app.account.LoginResult
import com.google.android.material.textfield.TextInputLayout
import com.facebook.FacebookActivity
import app.res.R
import flipboard.app.CoreInitializer
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.activities.LaunchActivityTest.Companion.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.FlapServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    private lateinit var server: FlapServer
    private lateinit var home: HomeCarouselActivity
    /**
     * The intent home sent. It is kept so the screen can be rebuilt from it and its result
     * delivered back to home.
     */
    private lateinit var request: Intent
    /**
     * Filled by the callback passed to startForResult once home receives the login screen's
     * result.
     */
    private var result: LoginResult? = null

    @Before
    fun startServer() {
        server = startApp()
        // The device is online: the screen checks that before each request
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A capabilities object with internet access is set on the active network, so the screen's
        // online check passes.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    @After
    fun stopServer() = server.stop()

    /** Opens the login screen the way the home screen does, and shows its e-mail page. */
    private fun openLogin(): AccountLoginActivity {
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // startForResult registers the callback on home. The intent it started is taken from
        // home's shadow and built into the login screen by hand.
        AccountLoginActivity.startForResult(home, "boards", requestCode = 1337) { result = it }
        request = shadowOf(home).nextStartedActivityForResult.intent
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, request).setup().get()
        login.findViewById<View>(R.id.email_button).performClick()
        // The e-mail button turns to the e-mail page, and typing waits until its field is shown.
        settle { login.findViewById<View>(R.id.username_or_email_edit_text).isShown }
        return login
    }

    private fun AccountLoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Presses next on the e-mail step, then waits on the given condition, because each step's
     * answer comes back from the server.
     */
    private fun AccountLoginActivity.next(done: () -> Boolean) {
        findViewById<View>(R.id.email_next_button).performClick()
        settle(done)
    }

    private fun AccountLoginActivity.passwordShown() = findViewById<View>(R.id.password_input_layout).visibility == View.VISIBLE

    /**
     * Asks the server about an address directly, without going through the app.
     */
    private fun checkEmail(email: String) = URL("${server.baseUrl}v1/flipboard/checkEmail?email=$email").readText()

    @Test
    fun aNewAddressCreatesTheAccountAndSignsTheUserIn() {
        val login = openLogin()
        login.type(R.id.username_or_email_edit_text, "newbie@example.com")
        login.next { login.passwordShown() }
        login.type(R.id.password_edit_text, "long enough secret")
        // The account exists once the password is accepted, before the details page. The name and
        // username are sent in a later step.
        login.next { FlipboardManager.instance.hasAccount && login.findViewById<View>(R.id.full_name_edit_text).isShown }
        login.type(R.id.full_name_edit_text, "Nora Newbie")
        login.type(R.id.details_username_edit_text, "nora")
        // The details next button is clicked only after it becomes enabled with both fields
        // filled.
        settle { login.findViewById<View>(R.id.details_next_button).isEnabled }
        login.findViewById<View>(R.id.details_next_button).performClick()
        settle { login.isFinishing }

        assertTrue(checkEmail("newbie@example.com").contains("3109"))
        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        val info = URL("${server.baseUrl}v1/flipboard/userInfo/${FlipboardManager.instance.user.uid}").readText()
        // The server's user info must hold the chosen username and full name, showing the details
        // step reached it.
        assertTrue(info, info.contains("\"username\":\"nora\"") && info.contains("Nora Newbie"))
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val account = FlipboardManager.instance.user.getAccount("flipboard")!!
        // The flipboard account kept on the user holds the same name and username the details step
        // sent.
        assertEquals("Nora Newbie" to "nora", account.name to account.username)
    }

    @Test
    fun theFacebookButtonEndsInTheSdksLoginAndItsCancel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET) // as a device grants it on install
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        AccountLoginActivity.startForResult(home, "boards", requestCode = 1337) { result = it }
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        login.findViewById<View>(R.id.facebook_sso).performClick()
        // The Facebook SDK's login is started for a result from the login screen. It is built here
        // as its own activity, with the login screen set as its caller as a real start for result
        // would do.
        val sdkLogin = shadowOf(login).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(FacebookActivity::class.java, sdkLogin.intent)
        shadowOf(screen.get()).setCallingActivity(login.componentName)
        val facebook = screen.setup().get()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true } // the SDK's web login
        val webLogin = ShadowDialog.getLatestDialog()
        webLogin.cancel() // the user backs out
        settle { facebook.isFinishing }
        // The SDK screen's result is handed back to the login screen by hand, since Robolectric
        // does not pass results between activities.
        shadowOf(login).receiveResult(sdkLogin.intent, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)

        // The list is read while synchronized on it, as the server adds to it. The check looks for
        // an event whose item type marks a user cancel.
        val cancelled = { synchronized(server.usageEvents) { server.usageEvents.any { it["event_data"].asJsonObject["item_type"]?.asString == "user_cancelled" } } }
        settle { cancelled() }

        assertSame(webLogin, ShadowDialog.getLatestDialog()) // no error shown
        assertFalse(login.isFinishing || FlipboardManager.instance.hasAccount)
    }

    @Test
    fun aNewAccountsDetailsStepIsOwedUntilSent() {
        val login = openLogin()
        login.type(R.id.username_or_email_edit_text, "later@example.com")
        login.next { login.passwordShown() }
        login.type(R.id.password_edit_text, "long enough secret")
        login.next { login.findViewById<View>(R.id.full_name_edit_text).isShown }
        // After the password step the e-mail step's next button is still clickable.
        assertTrue(login.findViewById<View>(R.id.email_next_button).isClickable)

        // The screen made anew (the app left and opened again) goes straight back to the details
        val again = Robolectric.buildActivity(AccountLoginActivity::class.java, request).setup().get()
        // Child 2 of the view flipper is the details page.
        assertEquals(2, again.findViewById<ViewFlipper>(R.id.view_flipper).displayedChild)
    }

    @Test
    fun anExistingAccountSignsInWithItsPassword() {
        val login = openLogin()
        login.type(R.id.username_or_email_edit_text, "reader@example.com")
        login.next { login.passwordShown() }
        login.type(R.id.password_edit_text, "correct horse")
        login.next { login.isFinishing }

        // Home receives the login screen's result as Android would deliver it, which runs the
        // callback that fills result.
        shadowOf(home).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertTrue(result!!.isSignUpOrLoginCompleted)
        assertTrue(result!!.loggedIntoExistingAccount)
    }

    @Test
    fun aWrongPasswordIsRefusedWithAMessage() {
        val login = openLogin()
        login.type(R.id.username_or_email_edit_text, "reader@example.com")
        login.next { login.passwordShown() }
        login.type(R.id.password_edit_text, "battery staple")
        // A wrong password leaves the screen open with a dialog, so the wait is for that dialog
        // rather than for finishing.
        login.next { ShadowDialog.getLatestDialog()?.isShowing == true }

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("Wrong password", message)
        assertFalse(login.isFinishing)
        assertFalse(FlipboardManager.instance.hasAccount)
    }

    @Test
    fun theMailedLoginLinkSignsIn() {
        val login = openLogin()
        login.type(R.id.username_or_email_edit_text, "reader@example.com")
        login.next { login.passwordShown() }
        login.findViewById<View>(R.id.email_button_login_link).performClick()
        // Child 3 of the view flipper is the page shown once the login link is sent.
        settle { login.findViewById<ViewFlipper>(R.id.view_flipper).displayedChild == 3 }
        // The token the server keeps for the address is what the mailed link would carry.
        val token = server.magicLinkToken("reader@example.com")!!

        // startFromLoginLink starts a new login screen with the address and token, and its intent
        // is read from the old screen's shadow.
        AccountLoginActivity.startFromLoginLink(login, "reader@example.com", token)
        val fromLink = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        settle { fromLink.isFinishing }

        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        // Signing in spends the token, so the server no longer holds one for the address.
        assertEquals(null, server.magicLinkToken("reader@example.com"))
    }

    @Test
    fun emptyAndShortFieldsAreRefusedWithTheirMessages() {
        val login = openLogin()
        val emailLayout = login.findViewById<TextInputLayout>(R.id.username_or_email_input_layout)
        login.type(R.id.username_or_email_edit_text, "x")
        // The field is filled and then cleared so it sees a change to empty. The required message
        // then shows on its layout and next is disabled.
        login.type(R.id.username_or_email_edit_text, "")
        assertEquals(login.getString(R.string.required_field), emailLayout.error)
        assertFalse(login.findViewById<View>(R.id.email_next_button).isEnabled)

        login.type(R.id.username_or_email_edit_text, "someone@example.com")
        login.next { login.passwordShown() }
        val passwordLayout = login.findViewById<TextInputLayout>(R.id.password_input_layout)
        login.type(R.id.password_edit_text, "abc")
        assertTrue(passwordLayout.error.toString().isNotEmpty())
        // The short-password message carries the minimum length from the app config, and clearing
        // the field switches it to the required message.
        assertEquals(login.getString(R.string.signup_minimum_character_count, flipboard.service.AppConfig.getConfig().passwordMinLength), passwordLayout.error)
        login.type(R.id.password_edit_text, "")
        assertEquals(login.getString(R.string.required_field), passwordLayout.error)
        assertFalse(login.findViewById<View>(R.id.email_next_button).isEnabled)
    }
}
