/*
 * A list item that carries a list of related magazines to show.
 */
package app.feed.items

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentListItem(ViewType.RELATED_MAGAZINES)
