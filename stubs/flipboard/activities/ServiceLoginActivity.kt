// Stand-in for the sign-in screen of a third-party service (extra "service", e.g. "nytimes", "ft",
// "thanks"): sign-in services are not rebuilt, so the sign-in ends at once as cancelled and the
// user's account on that service is left as it was.
package flipboard.activities

import android.app.Activity
import android.os.Bundle

class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun getScreenName() = "service_login"
}
