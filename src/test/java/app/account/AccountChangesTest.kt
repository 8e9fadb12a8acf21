/*
 * Robolectric tests of the change e-mail and change password screens, each reached the way a user
 * reaches it, through its row in the account settings. A test types into the screen's fields and
 * taps its button. It then checks the outcome at the server by signing in with old and new
 * credentials, or in the signed-in user's account. The validation tests check the
 * TextInputLayout's error text and the button's enabled state without sending anything. The server
 * and the list of built screens come from the rule.
 */
package app.account

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import app.ads.AuthResult
import app.res.R
import app.settings.AppSettingsFragment
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.StandInApp
import flipboard.app.CoreInitializer
import flipboard.gui.IconButton
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.FlapServer

/** The account settings' change e-mail and change password screens (GenericActivity), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountChangesTest {
    /**
     * JUnit applies the rule around each test; server and screens below read through it on every
     * access.
     */
    @get:Rule val app = StandInApp()
    private val server: FlapServer get() = app.server
    /**
     * Every activity built in this class is added to it.
     */
    private val screens get() = app.screens

    @Test
    fun aNewEmailReachesTheServer() {
        val screen = openFromAccountSettings(R.string.change_email)
        screen.text(R.id.change_email_new).text = "rita@example.org"
        screen.text(R.id.change_email_password).text = "correct horse"
        screen.findViewById<IconButton>(R.id.change_email_button).performClick()
        // settle is given the finishing condition, and the next line asserts that it holds.
        settle { screen.isFinishing }

        assertTrue(screen.isFinishing)
        // The signed-in user's local account takes the new address, not only the server.
        assertEquals("rita@example.org", FlipboardManager.instance.user.getAccount("flipboard")?.email)
        // A sign-in with the new address succeeds, so the server stored it.
        assertTrue(signsIn("rita@example.org", "correct horse"))

        // the link in the confirmation mail opens the app on the new address
        Robolectric.buildActivity(GenericFragmentActivity::class.java, GenericFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), "Account",
            GenericFragmentActivity.TYPE_ACCOUNT_SETTINGS, "settings").putExtra("confirmedEmailAddress", "rita@example.org")).also(screens::add).setup()
        // Opening the account settings with the confirmedEmailAddress extra marks the account's
        // e-mail as confirmed.
        assertTrue(FlipboardManager.instance.user.getAccount("flipboard")!!.userService.confirmedEmail)
    }

    @Test
    fun aPasswordChangeReachesTheServer() {
        val screen = openFromAccountSettings(R.string.update_password)
        screen.text(R.id.update_password_existing).text = "correct horse"
        screen.text(R.id.update_password_new).text = "battery staple"
        screen.findViewById<IconButton>(R.id.update_password_button).performClick()
        settle { screen.isFinishing }

        assertTrue(screen.isFinishing)
        assertTrue(signsIn("reader@example.com", "battery staple"))
        // The old password no longer signs in.
        assertFalse(signsIn("reader@example.com", "correct horse"))
    }

    @Test
    fun passwordFieldsAreCheckedBeforeAnythingIsSent() {
        val screen = openFromAccountSettings(R.string.update_password)
        val button = screen.findViewById<IconButton>(R.id.update_password_button)
        val newPassword = screen.text(R.id.update_password_new)
        screen.text(R.id.update_password_existing).text = "correct horse"

        newPassword.onEditorAction(EditorInfo.IME_ACTION_DONE) // an empty new password is not sent
        // The button stays clickable but is disabled, so a tap sends nothing.
        assertTrue(button.isClickable)
        assertFalse(button.isEnabled)
        newPassword.text = "short"
        // Five characters, one short of the minimum of 6 passed into the message.
        assertEquals(screen.getString(R.string.password_min_length_error, 6), screen.layout(R.id.update_password_new_input_layout).error)
        newPassword.text = ""
        // Clearing the field switches to the required-field error, and the button stays disabled.
        assertEquals(screen.getString(R.string.required_field_error), screen.layout(R.id.update_password_new_input_layout).error)
        assertFalse(button.isEnabled)
    }

    @Test
    fun emailFieldsAreCheckedAndAWrongPasswordIsRefused() {
        val screen = openFromAccountSettings(R.string.change_email)
        val newEmail = screen.text(R.id.change_email_new)
        val error = screen.getString(R.string.account_reason_invalid_email)
        newEmail.text = "rita"
        assertEquals(error, screen.layout(R.id.change_email_new_input_layout).error)
        newEmail.text = "reader@example.com"
        // The account's current address is refused with the same message as an address without an
        // at sign.
        assertEquals(error, screen.layout(R.id.change_email_new_input_layout).error)

        newEmail.text = "rita@example.org"
        screen.text(R.id.change_email_password).text = "wrong"
        val connectivity = screen.getSystemService(ConnectivityManager::class.java) // the device is online
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        screen.findViewById<IconButton>(R.id.change_email_button).performClick()
        // settle is given the appearance of a toast as its condition.
        settle { ShadowToast.getTextOfLatestToast() != null }

        // The server's refusal reaches the user as a toast; the screen stays open and the account
        // keeps its address.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals("reader@example.com", FlipboardManager.instance.user.getAccount("flipboard")?.email)
    }

    /** Opens the account settings as the settings screen does, then taps the row titled [title]. */
    private fun openFromAccountSettings(title: Int): GenericActivity {
        val app = RuntimeEnvironment.getApplication()
        // setup takes the activity through create, start and resume, and the controller goes into
        // screens.
        val settings = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            GenericFragmentActivity.createIntent(app, "Account", GenericFragmentActivity.TYPE_ACCOUNT_SETTINGS, "settings")).also(screens::add).setup().get()
        // single fails the test unless the settings activity holds exactly one fragment.
        val fragment = settings.supportFragmentManager.fragments.single() as AppSettingsFragment
        // The tap starts the change screen with an intent; the next line builds that activity from
        // the intent the settings activity started.
        rows(fragment.preferenceScreen).single { it.title == app.getString(title) }.performClick()
        return Robolectric.buildActivity(GenericActivity::class.java, shadowOf(settings).nextStartedActivity).also(screens::add).setup().get()
    }

    /**
     * Flattens nested groups, such as categories, into their leaf rows. The groups themselves are
     * not returned, so a title lookup only matches leaves.
     */
    private fun rows(group: PreferenceGroup): List<Preference> = (0 until group.preferenceCount).map { group.getPreference(it) }
        .flatMap { if (it is PreferenceGroup) rows(it) else listOf(it) }

    private fun GenericActivity.text(id: Int) = findViewById<TextView>(id)
    private fun GenericActivity.layout(id: Int) = findViewById<TextInputLayout>(id)

    /**
     * Signs in at the server with the given credentials; result stays null until one of the
     * listener's callbacks runs.
     */
    private fun signsIn(email: String, password: String): Boolean {
        var result: Boolean? = null
        AuthResult.signIn(email, password, null, false, object : AuthResult.LoginListener {
            override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) { result = true }
            override fun onLoginFailure(errorDesc: String?, smartLockCredential: AuthResult.CredentialData?) { result = false }
        })
        settle { result != null }
        // A run where neither callback fired counts as a failed sign-in.
        return result == true
    }
}
