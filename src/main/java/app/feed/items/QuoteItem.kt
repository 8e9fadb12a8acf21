/*
 * A list item holding a quote, the item it replies to, and an indentation level.
 */
package app.feed.items

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(val quote: Commentary, val replyItem: FeedItem, val indentationLevel: Int = 0) : CommentListItem(ViewType.QUOTE)
