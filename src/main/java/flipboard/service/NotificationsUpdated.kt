package flipboard.service

/** The count of the user's unread notifications changed. */
class NotificationsUpdated(user: User) : BaseUserService(user)
