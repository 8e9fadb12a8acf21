/*
 * Eight row kinds, numbered 0 to 7 by ordinal in declaration order, so inserting or moving an
 * entry renumbers every entry after it.
 */
package app.feed.items

/** The kinds of rows in a comment thread, one view holder each. */
enum class ViewType {
    GLOBAL_COMMENTARY_HEADER,
    LOCAL_COMMENTARY_HEADER,
    QUOTE,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    RELATED_MAGAZINES
}
