package flipboard.service

/** One update of a section's feed, as [FeedItemConsumer] hands it on with each item: its task (for the logs), the user whose state it reads, what it fetched so far, and whether the app started it by itself. */
class FeedUpdateRequest(val taskId: Long, val user: User, val fetch: FetchResult, val wasAutoRefresh: Boolean)
