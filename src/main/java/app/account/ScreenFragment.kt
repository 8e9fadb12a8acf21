package app.account

import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity

/** The base of the app's screens that are fragments. */
abstract class ScreenFragment : Fragment() {
    /** The app's activity holding this fragment, or null once it is detached. */
    fun getActivityOrNull(): FlipboardActivity? = activity as? FlipboardActivity
}
