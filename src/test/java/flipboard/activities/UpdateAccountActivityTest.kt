/*
 * Tests of UpdateAccountActivity, opened with a plain explicit intent. Field edits go through
 * setText, which runs the screen's validation. Results are read from the TextInputLayouts' helper
 * and error texts and the save button's enabled state. After a save, the server's userInfo and the
 * local user's flipboard account are checked to agree.
 */
package flipboard.activities

import android.content.Intent
import android.widget.EditText
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.app.CoreInitializer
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
import standin.FlapServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateAccountActivityTest {
    @get:Rule val app = StandInApp()
    /**
     * Read through a getter because app.server is set only when the rule's before() runs.
     */
    private val server: FlapServer get() = app.server

    /** Opened the way the settings' account row opens it. */
    private fun open() = Robolectric.buildActivity(UpdateAccountActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UpdateAccountActivity::class.java)).setup().get()

    @Test
    fun aChangedProfileReachesTheServer() {
        val update = open()
        update.findViewById<EditText>(R.id.update_account_name).setText("Rita R. Reader")
        update.findViewById<EditText>(R.id.update_account_username).setText("rita")
        update.findViewById<EditText>(R.id.update_account_bio).setText("Reads rivers and trains")
        val save = update.findViewById<View>(R.id.update_account_save)
        // Save is enabled only once the username check has answered, so the helper text is
        // asserted after this wait.
        settle { save.isEnabled }
        assertEquals(update.getString(R.string.username_available), update.findViewById<TextInputLayout>(R.id.update_account_username_input).helperText)
        save.performClick()
        // The screen finishes after the save succeeds, so by then the server holds the new
        // profile.
        settle { update.isFinishing }

        val info = URL("${server.baseUrl}v1/flipboard/userInfo/1001").readText()
        // The response body is the assertion message, so a failure shows what the server returned.
        assertTrue(info, info.contains("\"username\":\"rita\"") && info.contains("Rita R. Reader") && info.contains("Reads rivers and trains"))
        // The local account carries the new username too.
        assertEquals("rita", FlipboardManager.instance.user.getAccount("flipboard")?.username)
    }

    @Test
    fun anEmptyNameIsRefusedWithItsMessage() {
        val update = open()
        // Clearing the name is checked at once, without settle.
        update.findViewById<EditText>(R.id.update_account_name).setText("")

        assertEquals(update.getString(R.string.account_update_username_miss), update.findViewById<TextInputLayout>(R.id.update_account_name_input).error)
        assertFalse(update.findViewById<View>(R.id.update_account_save).isEnabled)
    }

    @Test
    fun aTakenUsernameIsRefusedByTheServersCheck() {
        // Another account is registered on the server, so the username typed next is already
        // taken.
        URL("${server.baseUrl}v1/flipboard/connect?email=otto@example.com&password=secret1").readText()
        val update = open()
        update.findViewById<EditText>(R.id.update_account_username).setText("otto")
        val usernameInput = update.findViewById<TextInputLayout>(R.id.update_account_username_input)
        // The error comes from the server's answer, so it is polled for.
        settle { usernameInput.error == update.getString(R.string.username_taken) }

        assertEquals(update.getString(R.string.username_taken), usernameInput.error)
        assertFalse(update.findViewById<View>(R.id.update_account_save).isEnabled)
    }
}
