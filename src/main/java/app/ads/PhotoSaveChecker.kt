package app.ads

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import java.util.Locale

/**
 * Check if we should show a "save photo" button for this item
 * @return true if "save photo" should be allowed, false otherwise
 */

val FeedItem.canSavePhoto: Boolean
    get() {
        // Saving needs the item's own flag, an available image that also allows saving, and a
        // source URL whose domain is not in the configured photo-save blacklist.
        val availableImage = availableImage
        var canSave = canSaveImage
        canSave = canSave && availableImage != null && availableImage.canSaveImage
        val sourceUrl = sourceURL
        if (sourceUrl != null) {
            val sourceUri = sourceUrl.toHttpUrlOrNull()
            val domain = sourceUri?.host?.lowercase(Locale.getDefault())?.removePrefix("www.")
            if (domain != null) {
                val blacklistedDomains = AppConfig.getConfig().photoSaveDomainBlacklist
                for (blacklistedDomain in blacklistedDomains) {
                    if (domain == blacklistedDomain.replace("www.".toRegex(), "")) {
                        canSave = false
                        break
                    }
                }
            }
        } else {
            // An item with no source URL can never be saved.
            canSave = false
        }

        return canSave
    }
