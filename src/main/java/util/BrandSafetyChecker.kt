/*
 * Wraps a page's brand-safety check in a Completable. The check runs only on subscription and
 * tests each item against the ad with FeedItemRules.isBrandSafe.
 */
package util

import app.ads.FeedItemRules
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.Completable

/** Checks the items of a page next to a brand-safety ad. */
object BrandSafetyChecker {
    /** Completes when each of [items] may stand next to [ad] ([FeedItemRules.isBrandSafe]), else fails. */
    fun check(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys?): Completable = Completable.fromAction {
        // Stops at the first failing item, so the error names only that item. An empty list
        // completes.
        items.firstOrNull { !FeedItemRules.isBrandSafe(it, ad, keys) }?.let { throw IllegalStateException("Item ${it.id} is not brand safe next to ad ${ad.ad_id}") }
    }
}
