package onboarding

import android.app.Activity
import android.content.Intent
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import io.reactivex.subjects.BehaviorSubject
import json.JsonUtils
import observers.ErrorHandler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import util.EncodingUtils
import util.subscribeOnIo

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

    /** The install referral link, once the server has lengthened it. */
    val lengthenedSubject: BehaviorSubject<LengthenURLResponse> = BehaviorSubject.create()

    /** The topics picked on the first launch; they go to the user's state once the user is signed in. */
    private var pickedTopics: List<TopicInfo> = emptyList()

    fun saveTopics(topics: List<TopicInfo>) {
        pickedTopics = topics
        uploadTopics()
    }

    /** After the sign-in that follows the topic picker, the picked topics reach the user's state. */
    fun setLoginState(isLoginToExistingAccount: Boolean, navFrom: String) {
        uploadTopics()
    }

    private fun uploadTopics() {
        val user = FlipboardManager.instance.user
        val topics = pickedTopics
        if (topics.isEmpty() || !user.isLoggedIn) return
        val api = FlipboardManager.instance.flapClient.api
        api.getUserState(null)
            .flatMap { state ->
                val data = state.state?.data ?: UserState.Data()
                data.topics = topics.map { it.remoteid }
                val form = "data=" + EncodingUtils.encode(JsonUtils.toJson(data) ?: "{}")
                val body = EncodingUtils.deflate(form.toByteArray()).toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())
                api.putUserState(user.uid.toLongOrNull() ?: 0L, state.revision, body)
            }
            .subscribeOnIo()
            .doOnNext { if (pickedTopics === topics) pickedTopics = emptyList() }
            .subscribe(ErrorHandler())
    }

    /** Onboarding shows the section the app was installed or opened for, while one is pending. */
    fun shouldShowOnboarding() = deepLinkSectionId != null

    fun showOnboarding(activity: Activity, navFrom: String) = onActivityCreated(activity, navFrom)

    /** The enthusiast flow ends on the home screen, with the first-launch screens cleared away. */
    fun completeOnboarding(activity: Activity) {
        val intent = ActivityNavigator.createIntent(activity, "firstlaunch")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    /** Tells the screens that another user signed in or out. */
    val userChanged = bus.EventBus<Any>()
}
