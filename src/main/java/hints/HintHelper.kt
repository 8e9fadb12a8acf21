package hints

import android.widget.Toast
import app.res.R
import flipboard.activities.FlipboardActivity

/** Tells the reader that a list has new entries. */
object HintHelper {
    @JvmStatic
    fun showHint(activity: FlipboardActivity) {
        Toast.makeText(activity, R.string.notifications_hint, Toast.LENGTH_SHORT).show()
    }
}
