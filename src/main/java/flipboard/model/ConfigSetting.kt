/*
 * Holds the app's tunable settings, grouped by area: feeds, sign-in, ads, app versions, legal
 * links, notifications, reading history and search. Every property is read-only and starts at the
 * default shown here; nothing in this class changes it. The push notification groups name setting
 * keys, which the titles map labels. ButtonDomainConfig decides, by domain, which links take the
 * affiliate route.
 */
package flipboard.model

/** The app's configuration settings, with their defaults. */
class ConfigSetting {
    /**
     * Defaults: 7 days and 10 detail views since the last crash.
     */
    val happyUserMinimumDaysSinceLastCrash = 7
    val happyUserMinimumDetailViewsSinceLastCrash = 10
    val happyUserHasOwnLocale = false
    val activeUserMinimumAppUsesPeriod = 7
    val activeUserMinimumAppUsesLastPeriod = 3

    // Feeds
    val feedFetchInitialItemCount = 20
    val feedFetchLoadMoreItemCount = 20
    val notificationFetchLimitOverride = -1
    val forceNglForTopicSpaces = false
    val logUpdateFeedFailuresCausedByNetworkErrors = false
    val UseGsonJsonReader = true
    /**
     * 30 * 60 = 1,800 seconds, half an hour.
     */
    val maxStateRestoreAgeSeconds = 30 * 60
    val undoScrollToTopThreshold = 10
    val maxFavoritesCount = 50
    val imageMaxFullBleedRatioDifference = 0.2f
    val imageAttributionDomainBlacklist: List<String> = emptyList()
    val photoSaveDomainBlacklist: List<String> = emptyList()
    /**
     * Each extension includes its leading dot, as in ".mp4".
     */
    val allowedVideoFileExtensions = listOf(".mp4", ".m3u8", ".webm")
    val showPersistentVideoTimeoutSeconds = 10L
    val playerAutoPlayCountDownSeconds = 5L
    val enableStorySearch = true
    val webViewClearCacheTimeout = 2000L
    val webViewClearCacheProgressLimit = 10
    /**
     * 30 * 60 * 1000 = 1,800,000; the factor 1000 makes this half an hour in milliseconds.
     */
    val usageSessionRefreshInterval = 30 * 60 * 1000L
    val debugUsers: List<String> = emptyList()

    // Accounts and sign-in
    val passwordMinLength = 6
    val enableSamsungSso = false
    val facebookSingleSignOnReadPermissions = "public_profile,email"
    val disableUserCommsApi = false
    val showThanks = false
    val showThanksForNonSamsungDevices = false
    /**
     * The rate-me limit defaults to 1; the rest of its timing settings follow further down.
     */
    val maxTimesToDisplayRateMe = 1

    // Ads
    val adPrep = 2
    /**
     * Each NGL setting has the same default as its counterpart without the suffix.
     */
    val adPrepNGL = 2
    val adInsertionRange = 6
    val adInsertionRangeNGL = 6
    val adBrandSafetyMinAppVersion: String? = "4.2.0"
    val briefingMraidAdsTimeoutSeconds = 10L
    val disableMoPubMediation = true
    val disableAdReportAttachmentUpload = false
    val prerollVideoAdTag: String? = null
    val prerollVideoMinAppVersion: String? = null
    val prerollVideoAdPacingPercentToCallAd = 100
    /**
     * 120 seconds, two minutes.
     */
    val prerollVideoAdPacingMinSecondsBetweenAds = 120
    val prerollVideoAdMinContentDuration = 30
    val buttonMagazines: List<String> = emptyList()
    val buttonPublisherDomains: List<String> = emptyList()
    /**
     * Unlike the two lists above, this one defaults to null rather than empty, so readers must
     * check for null.
     */
    val buttonAdDomains: List<String>? = null

    // App versions and links
    val appMinimumVersion: String? = null
    val appLatestVersion: String? = null
    val appDownloadURL: String? = null
    val installFlipboardShortcutFromBriefing = false
    val enableFlipboardIconInAppDrawerFromBriefing = false

    // Settings, experiments and legal links
    val disableExperiments = false
    val forceNgl = false
    val termsOfUseURLString = "https://www.example.com/terms"
    val privacyPolicyURLString = "https://www.example.com/privacy"
    val helpURLString = "https://www.example.com/help"
    /**
     * Each group's list names setting keys that pushNotificationSettingTitles labels; all five
     * default keys appear in both maps.
     */
    val pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = PushNotificationSettingsGrouped(mapOf(
        "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT" to listOf("top_stories", "topic_updates"),
        "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL" to listOf("new_followers", "comments", "likes")
    ))
    /**
     * Example: "likes" is labelled "Likes"; a key absent from this map has no title.
     */
    val pushNotificationSettingTitles = mapOf(
        "top_stories" to "Top stories", "topic_updates" to "Updates from your topics",
        "new_followers" to "New followers", "comments" to "Comments", "likes" to "Likes"
    )
    // Ads and user comms
    val disableAdReportButton = false
    val enableBriefingDfpPersistentVideoAds = false
    val communityGuidelinesURLString: String? = null
    val maxUpdateAlerts = 0
    val minLaunchesToDisplayUpdate = 0
    val appRatingURL: String? = null
    val minTimeToDisplayRateMe = 0L
    val minTimeToDisplayRateMeAfterRateLater = 0L
    val minLaunchesToDisplayRateMe = 0
    /**
     * With no configs, no domain passes shouldOpenWithButton.
     */
    val buttonDomainConfigs: List<ButtonDomainConfig> = emptyList()
    /** The help page about accounts and signing in. */
    val accountHelpURLString: String? = null
    // Board creator
    val useAlternateSearchHint = false
    // Reading history
    val historyMaxItemCount = 500
    val copyrightUrl: String? = null
    val trademarkUrl: String? = null
    /** The image of a magazine or source that has none. */
    val defaultMagazineImageURLString: String? = null
    // Search
    val trendingSearches: List<String> = emptyList()

    /** The referrer sent with a web page opened from an item, the page's escaped address in place of %s. */
    val webViewRefererString = "https://www.example.com/redirect?url=%s"
}

/** The push notification settings, by the group (content, social) they are shown in. */
class PushNotificationSettingsGrouped(private val groups: Map<String, List<String>>) {
    /**
     * Example: the social group's key gives new_followers, comments and likes; an unknown group
     * gives null.
     */
    fun getSettingsForGroup(group: String): List<String>? = groups[group]
}

/**
 * Links to the [domains] of one affiliate partner open through the Button SDK; [pubRefParam] names
 * the link's query parameter that carries the publisher reference, taken from [pubRefMapping] by
 * the publisher's domain ("*" for any).
 */
class ButtonDomainConfig {
    val domains: List<String> = emptyList()
    val pubRefParam: String? = null
    val pubRefMapping: Map<String?, String> = emptyMap()
    /** Links to these domains need a disclaimer, so they open with Button only where one is shown. */
    val requireDisclaimer = false

    /**
     * True exactly when domain is one of domains, compared whole and case-sensitively, so a
     * subdomain of a listed domain gives false.
     */
    fun shouldOpenWithButton(domain: String, host: String, queryParameters: Map<String, String?>): Boolean = domain in domains
}
