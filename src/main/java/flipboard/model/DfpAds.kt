/*
 * Ad network models: an ad unit with its key-values, a creative size, and a brand-safety type with
 * no fields.
 */
package flipboard.model

/** An ad unit of the ad network, with the key-values its requests carry. */
class AdUnit {
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}

class DfpAdSize {
    var width = 0
    var height = 0
}

/** What brand-safe ads avoid, from the brand safety service. */
class BrandSafetyKeys
