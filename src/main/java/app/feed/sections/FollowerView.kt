/*
 * Builds a vertical list inside a scroll view and fills it once from a followers request made
 * through the shared manager's API client. The request is subscribed through subscribeOnIo, bound
 * to the scroll view, and observed through observeOnMain before the rows are built. Only view is
 * public: callers add it to their layout, and rows appear when the response arrives. On a failure
 * the error goes to an ErrorHandler subscriber and no rows are added.
 */
package app.feed.sections

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkOpener
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import util.AppBundleUtils
import util.bindTo
import util.observeOnMain
import util.subscribeOnIo

/** The followers of the profile of [userId], one row each; a tap opens the follower's profile. */
class FollowerView(private val activity: FlipboardActivity, userId: String, service: String?) {
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val view = ScrollView(activity).apply { addView(list) }

    init {
        FlipboardManager.instance.flapClient.api.getFollowers(userId, null)
            .subscribeOnIo()
            .bindTo(view)
            .observeOnMain()
            .doOnNext { result ->
                val padding = AppBundleUtils.dpToPx(activity, 16f)
                // An empty items list leaves the scroll view empty; no placeholder row is shown.
                for (follower in result.items) {
                    list.addView(TextView(activity).apply {
                        text = follower.title
                        // Sides get the full padding and top and bottom get half of it by integer
                        // division: if dpToPx returns 33, a row gets 33 at the sides and 16 above
                        // and below.
                        setPadding(padding, padding / 2, padding, padding / 2)
                        // A follower whose remoteid is null still gets a row, but tapping it does
                        // nothing.
                        setOnClickListener { follower.remoteid?.let { SectionLinkOpener.fromRemoteId(it).open(activity, "profile") } }
                    })
                }
            }
            .subscribe(ErrorHandler())
    }
}
