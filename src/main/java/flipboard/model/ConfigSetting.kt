package flipboard.model

/** The app's configuration settings, with their defaults. */
class ConfigSetting {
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
    val maxStateRestoreAgeSeconds = 30 * 60
    val undoScrollToTopThreshold = 10
    val maxFavoritesCount = 50
    val imageMaxFullBleedRatioDifference = 0.2f
    val imageAttributionDomainBlacklist: List<String> = emptyList()
    val photoSaveDomainBlacklist: List<String> = emptyList()
    val allowedVideoFileExtensions = listOf(".mp4", ".m3u8", ".webm")
    val showPersistentVideoTimeoutSeconds = 10L
    val playerAutoPlayCountDownSeconds = 5L
    val enableStorySearch = true
    val webViewClearCacheTimeout = 2000L
    val webViewClearCacheProgressLimit = 10
    val usageSessionRefreshInterval = 30 * 60 * 1000L
    val debugUsers: List<String> = emptyList()

    // Accounts and sign-in
    val passwordMinLength = 6
    val enableSamsungSso = false
    val facebookSingleSignOnReadPermissions = "public_profile,email"
    val disableUserCommsApi = false
    val showThanks = false
    val showThanksForNonSamsungDevices = false
    val maxTimesToDisplayRateMe = 1

    // Ads
    val adPrep = 2
    val adPrepNGL = 2
    val adInsertionRange = 6
    val adInsertionRangeNGL = 6
    val adBrandSafetyMinAppVersion: String? = null
    val briefingMraidAdsTimeoutSeconds = 10L
    val disableMoPubMediation = true
    val disableAdReportAttachmentUpload = false
    val prerollVideoAdTag: String? = null
    val prerollVideoMinAppVersion: String? = null
    val prerollVideoAdPacingPercentToCallAd = 100
    val prerollVideoAdPacingMinSecondsBetweenAds = 120
    val prerollVideoAdMinContentDuration = 30
    val buttonMagazines: List<String> = emptyList()
    val buttonPublisherDomains: List<String> = emptyList()
    val buttonAdDomains: List<String>? = null

    // App versions and links
    val appMinimumVersion: String? = null
    val appLatestVersion: String? = null
    val appDownloadURL: String? = null
    val installFlipboardShortcutFromBriefing = false
    val enableFlipboardIconInAppDrawerFromBriefing = false

    // Reading history
    val historyMaxItemCount = 500
    val copyrightUrl: String? = null
    val trademarkUrl: String? = null
}
