/*
 * Hosts the profile fragment in a frame that takes this activity's whole screen.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.FrameLayout
import app.account.SimpleContentGuideFragment
import app.res.R

/** The user's profile on a screen of its own. */
class ProfileActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.profile_container })
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing again would make a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.profile_container, SimpleContentGuideFragment()).commit()
        }
    }

    override fun getScreenName(): String = "profile"
}
