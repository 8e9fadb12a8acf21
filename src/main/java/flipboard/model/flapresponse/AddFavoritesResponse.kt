/*
 * Both fields are read-only here, starting null and false.
 */
package flipboard.model.flapresponse

/** A refused add carries the favorites as they are, and whether their limit was reached. */
class AddFavoritesResponse : FlipboardBaseResponse() {
    val favorites: FavoritesResponse? = null
    val maxReached = false
}
