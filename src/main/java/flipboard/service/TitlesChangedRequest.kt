/*
 * Records whether titles changed, defaulting to false; JvmOverloads gives Java a constructor that
 * takes only the user.
 */
package flipboard.service

class TitlesChangedRequest @JvmOverloads constructor(user: User, val titlesChanged: Boolean = false) : BaseUserService(user)
