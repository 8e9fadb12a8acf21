/*
 * Wraps an activity, a section and a navigation origin as a (Boolean) -> Unit. A follow result can
 * then be passed along as a plain function and forwarded to TopicFollowNavigator.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

internal class SectionFollowCallback(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navFrom: String
) : (Boolean) -> Unit {
    fun onFollowChanged(follow: Boolean) {
        TopicFollowNavigator.followAndNavigate(activity, section, navFrom, follow)
    }

    override operator fun invoke(follow: Boolean) {
        onFollowChanged(follow)
    }
}
