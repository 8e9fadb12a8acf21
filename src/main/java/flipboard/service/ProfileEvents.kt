package flipboard.service

/** The user followed or unfollowed sections. */
class SectionsChangedEvent(user: User) : BaseUserService(user)

/** The user's profile (name, picture, bio) changed. */
class ProfileUpdateEvent(user: User) : BaseUserService(user)
