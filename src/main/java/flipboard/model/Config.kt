/*
 * Config models: how each service is shown and shared and how its comments are ordered, the
 * editions the app offers, and the first-run section lists as pairs of remote id and title.
 */
package flipboard.model

/** How the app treats a service (flipboard, twitter...): its icon, its share label, the order of comments. */
class ConfigService {
    var id: String? = null
    var icon: String? = null
    /**
     * singularShareItemString returns this value unchanged.
     */
    var shareItemString: String? = null
    var newestCommentsFirst = false
    var whitelistedDeviceNames: List<String>? = null

    /** The label of the share action for one item. */
    fun singularShareItemString(): String? = shareItemString

    var name: String? = null
    /** The service came in the server's config rather than the app's defaults. */
    var fromServer = false
    /** Its content is for subscribers (a newspaper's paywall). */
    var isSubscriptionService = false
}

/** An edition (language and locale) the app offers; [currentEdition] marks the chosen one. */
class ConfigEdition {
    var displayName: String? = null
    var language: String? = null
    var locale: String? = null
    var currentEdition = false
}

/** The sections a new user starts with, with and without the topic picker. */
class ConfigFirstLaunch {
    var DefaultSections: List<FirstRunSection>? = null
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}

/**
 * A first-run section as its remote id and title.
 */
class FirstRunSection {
    var remoteid: String? = null
    var title: String? = null
}
