/*
 * Wraps one service's UserService profile; the getters read through to it on every call, so
 * changes to the mutable profile show at once.
 */
package flipboard.service

/** The user's account on one service ("flipboard" for the app's own): who the user is there. */
class Account(val service: String, val userService: UserService) {

    /** The user's profile on the service, as the service gives it. */
    open class UserService {
        var userid: String? = null
        var name: String? = null
        var username: String? = null
        var email: String? = null
        var profileImageUrl: String? = null
        var description: String? = null
        var confirmedEmail = false
        var accountType: String? = null
        /** The subscription level the user has with the service, if any, and whether it is paid up. */
        var subscriptionLevel: String? = null
        var subscriptionActive = false
    }

    val userId: String? get() = userService.userid
    val name: String? get() = userService.name
    val username: String? get() = userService.username
    val email: String? get() = userService.email
    val profileImageUrl: String? get() = userService.profileImageUrl

    /**
     * Returns the same value as userId.
     */
    fun accountId(): String? = userService.userid

    fun accountType(): String? = userService.accountType

    /**
     * Any non-null level counts, even an inactive one; isSubscriptionActive tells whether it is
     * paid up.
     */
    fun hasSubscription() = userService.subscriptionLevel != null

    fun isSubscriptionActive() = userService.subscriptionActive

    /**
     * Prints only the service and user id, never the name or email.
     */
    override fun toString() = "Account($service, $userId)"
}
