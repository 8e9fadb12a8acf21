package notifications

/** The kinds of notification the server sends, as [flipboard.model.FeedItem.notificationType] holds them. */
object NotificationType {
    const val TYPE_FOLLOW = "follow"
    const val TYPE_ADD = "add"
    const val TYPE_ACCEPTED_YOUR_INVITE = "acceptedYourInvite"
    const val MILESTONE = "milestone"
    const val STATS = "stats"
}
