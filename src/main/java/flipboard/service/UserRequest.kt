/*
 * Passes only a user to BaseUserService, with no added fields or methods.
 */
package flipboard.service

class UserRequest(user: User) : BaseUserService(user)
