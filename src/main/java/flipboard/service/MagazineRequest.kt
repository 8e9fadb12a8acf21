/*
 * Pairs a user service with the remote id of one magazine.
 */
package flipboard.service

class MagazineRequest(user: User, val magazineRemoteId: String) : BaseUserService(user)
