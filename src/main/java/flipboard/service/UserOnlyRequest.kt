/*
 * Passes only a user to BaseUserService and declares nothing further.
 */
package flipboard.service

class UserOnlyRequest(user: User) : BaseUserService(user)
