package app.ads2

/**
 * Brand safety targeting keys.
 */
data class BrandSafetyTargetingKeys(
  val tags: Set<String>,
  val keywords: Set<String>,
  val adjacentTopics: Set<String>,
  val contentUrls: Set<String>,
  val firstContentUrl: String?,
  val isFirstUrlClean: Boolean?
) {
  companion object {
    /**
     * Matches runs of whitespace.
     */
    val whitespaceRegex = "\\s+".toRegex()
    /**
     * Trims non-word characters at either end and a trailing possessive apostrophe-s.
     */
    val tagCleanupRegex = "^[^\\w]+|[^\\w]+$|['’]+s$".toRegex()
  }
}

/** An ad served for a brand-safe page: it may only go next to an item ready for it. The no-ad that stands in for a dropped one keeps its sub type but shows nothing. */
fun flipboard.model.Ad.isBrandSafeAd() = sub_type == "brand_safety" && !isNoAd
