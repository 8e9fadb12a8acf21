package flipboard.service

/** The board [section] was made or edited. */
class SectionAddEvent(user: User, val section: Section?) : BaseUserService(user)

/** The board [section] was deleted. */
class SectionRemoveEvent(user: User, val section: Section?) : BaseUserService(user)
