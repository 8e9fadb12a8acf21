/*
 * Sealed base holding a User; subclasses must live in this package and module.
 */
package flipboard.service

sealed class BaseUserService(val user: User)
