package app.account

import androidx.lifecycle.ViewModel
import flipboard.activities.FlipboardActivity

/**
 * ViewModel holding a [FlipboardActivity]'s activity result listeners and its state flags.
 */
open class ActivityStateViewModel: ViewModel() {
    /**
     * Null until a listener is first registered.
     */
    var results: MutableMap<Int, FlipboardActivity.OnActivityResultListener>? = null
    var isRestored = false
    var isFinished = false
    /**
     * Flags kept in the ViewModel so they survive configuration changes with the activity.
     */
    var isPrompted = false
}
