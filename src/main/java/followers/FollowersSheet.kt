/*
 * Builds a vertical view at once with a title row, "label: name" or the label alone when there is
 * no name. It then fetches the user's followers on an IO thread and adds one row per follower
 * title on the main thread. An empty result adds a single empty-state row instead, and a failed
 * fetch leaves only the title while the error goes to ErrorHandler.
 */
package followers

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.res.R
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** The followers of the user [uid] ([name]), one row each, for a bottom sheet. */
class FollowersSheet(context: Context, uid: String?, name: String?) {
    val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        view.addView(TextView(context).apply { text = context.getString(R.string.metric_label_follower) + (name?.let { ": $it" } ?: "") })
        FlipboardManager.instance.flapClient.api.getFollowers(uid, null).subscribeOnIo().observeOnMain().doOnNext { result ->
            if (result.items.isEmpty()) {
                view.addView(TextView(context).apply { setText(R.string.followers_sheet_empty) })
            }
            result.items.forEach { follower -> view.addView(TextView(context).apply { text = follower.title }) }
        }.subscribe(ErrorHandler())
    }
}
