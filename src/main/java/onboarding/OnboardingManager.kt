package onboarding

/** What the onboarding flow needs to know of how the app was installed and opened. */
object OnboardingManager {
    private var deepLinkNavFrom: String? = null
    private var deepLinkSectionId: String? = null
    private var deepLinkUrl: String? = null
    private var deepLinkReferUrl: String? = null

    fun setNavFrom(navFrom: String?) {
        deepLinkNavFrom = navFrom
    }

    fun setSectionId(sectionId: String?) {
        deepLinkSectionId = sectionId
    }

    fun setDeepLinkUrl(url: String?) {
        deepLinkUrl = url
    }

    fun setReferUrl(referUrl: String?) {
        deepLinkReferUrl = referUrl
    }

    fun getSectionId(): String? = deepLinkSectionId

    fun getUrl(): String? = deepLinkUrl

    fun getReferUrl(): String? = deepLinkReferUrl

    /** The sections a new user starts with, from the app's configuration. */
    var configFirstLaunch: flipboard.model.ConfigFirstLaunch? = null
    /**
     * Opens, once, the section the app was installed or opened for, over the first home screen
     * made ([navFrom] names it for the usage events).
     */
    fun onActivityCreated(activity: android.app.Activity, navFrom: String) {
        val sectionId = deepLinkSectionId ?: return
        deepLinkSectionId = null
        activity.startActivity(flipboard.activities.SectionActivity.createIntent(activity, sectionId, deepLinkNavFrom ?: navFrom, null, null, false, null))
    }
}
