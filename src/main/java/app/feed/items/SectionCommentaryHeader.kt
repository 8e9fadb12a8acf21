/*
 * A header list item for a feed item, with a section that may be null.
 */
package app.feed.items

import flipboard.model.FeedItem
import flipboard.service.Section

class SectionCommentaryHeader(val section: Section?, val item: FeedItem) : CommentListItem(ViewType.LOCAL_COMMENTARY_HEADER)
