package flipboard.service

/** The user made the board [remoteId]. */
class BoardCreatedEvent(user: User, val remoteId: String?) : BaseUserService(user)
