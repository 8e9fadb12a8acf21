/*
 * Concrete subclass of the sealed BaseUserService that only passes its User to the base.
 */
package flipboard.service

class DefaultUserService(user: User) : BaseUserService(user)
