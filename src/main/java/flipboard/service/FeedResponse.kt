package flipboard.service

/**
 * The user's request answered for one section: a screen showing that section closes on it.
 */
class FeedResponse(user: User, val section: Section) : BaseUserService(user)
