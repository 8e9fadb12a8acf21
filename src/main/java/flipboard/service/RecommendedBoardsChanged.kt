package flipboard.service

/** The boards the server recommends to the user changed. */
class RecommendedBoardsChanged(user: User) : BaseUserService(user)
