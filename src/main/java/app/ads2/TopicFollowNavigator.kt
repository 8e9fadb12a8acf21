/*
 * Reacts to a follow result. Following shows the add-to-home prompt for the followed section, and
 * unfollowing does nothing.
 */
package app.ads2

import app.ads.UserCommsManager
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object TopicFollowNavigator {
    fun followAndNavigate(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, follow: Boolean) {
        if (follow) {
            UserCommsManager.showAddToHomePrompt(activity, followedTopicSection, navFrom)
        }
    }
}
