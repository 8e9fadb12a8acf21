package flipboard.io

import flipboard.model.FeedSection

/** The favorites and opt-outs as cached, with the server's version of the list. */
class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int)
