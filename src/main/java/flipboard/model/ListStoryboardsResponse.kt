/*
 * A server answer listing storyboards as FeedSection entries; packages may be null.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's storyboards (packages). */
class ListStoryboardsResponse : FlipboardBaseResponse() {
    var packages: List<FeedSection>? = null
}
