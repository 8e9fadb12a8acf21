package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.res.R

/**
 * Opens either the connected accounts screen or the profile screen, then finishes.
 */
class BriefingProfileShim : Activity() {
    /**
     * Trampoline: routes on the page type extra and then finishes, so it never stays in the back
     * stack.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Page type 1 opens connected accounts; any other value, or a missing extra (default 0),
        // opens the profile.
        val intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            // Connected accounts
            val title = resources.getString(R.string.connected_accounts)
            GenericFragmentActivity.createIntent(this, title, 2, "briefing")
        } else {
            // User profile
            Intent(this, ProfileActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    companion object
}
