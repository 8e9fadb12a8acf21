package sl

import app.ads2.BrandSafetyTargetingKeys

/** The words of these keywords or topics, as brand safety targeting takes them: split at white space, trimmed of punctuation and a possessive 's. */
fun List<String>.toTokenSet(): Set<String> =
    flatMap { it.split(BrandSafetyTargetingKeys.whitespaceRegex) }
        .map { it.replace(BrandSafetyTargetingKeys.tagCleanupRegex, "") }
        .filter { it.isNotEmpty() }
        .toSet()

/** This address as the content URLs of brand safety targeting; none without an address. */
fun String?.toContentUrls(): Set<String> = setOfNotNull(this)
