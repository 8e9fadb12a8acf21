/*
 * A user service tied to one section; it is open so other classes can extend it.
 */
package flipboard.service

open class SectionUserRequest(user: User, val section: Section) : BaseUserService(user)
