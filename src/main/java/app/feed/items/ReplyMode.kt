/*
 * An enum with exactly two values, so a Kotlin when over it needs no else branch to be exhaustive.
 */
package app.feed.items

/** What the next posted reply answers: the item's thread or one comment of it. */
enum class ReplyMode {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT
}
