/*
 * Shows the app's modal prompts and records usage events for them: limited-access alerts for
 * subscription services, dialogs that ask for or confirm an email address, service relogin, update
 * and rate-me checks at launch, profile privacy changes and sign-in requests. Most entry points
 * build a ListDialogFragment and attach a DialogItemClickListener subclass that carries whatever
 * state the user's answer needs. Shared state lives outside this object: FlipboardManager's
 * relogging flag, which reloginService sets and the relogin listener clears, and SharedPreferences
 * keys such as "rate_time", which the update and rate-me checks in showLaunchPrompts both read.
 * Network calls go through subscribeOnIo and observeOnMain, so their results reach dialogs and the
 * saved user on the main thread.
 */
package flipboard.service

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.fragment.app.DialogFragment
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import app.ads.DebugLog
import app.ads.FlipLogger
import app.ads.HappyUserTracker
import app.ads.WebLinkOpener
import java.io.IOException
import observers.ErrorHandler
import app.res.AppStrings
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo

object AppPromptManager {

    /**
     * Picks the message string for a subscriber, or for a disabled-in-list case. For the first key
     * it is always limited_access_message. For the second key it depends on disabledInList: true
     * gives limited_access_message and false gives the subscriber message. Any other service
     * returns 0, which tryShowLimitedAccessAlert treats as "show nothing".
     */
    private fun getLimitedAccessMessageId(service: String?, disabledInList: Boolean): Int {
        return if ("nytimes" == service) {
            AppStrings.limited_access_message
        } else if ("ft" == service) {
            if (disabledInList) AppStrings.limited_access_message else AppStrings.limited_access_subscriber_message
        } else 0
    }

    /**
     * Turns the running app's version name into the comparable number that the minimum-version and
     * latest-version checks compare against.
     */
    private fun getCurrentVersionNumber(): Long {
        val flipboardManager = FlipboardManager.instance
        return flipboardManager.versionNumberOf(flipboardManager.appVersionName)
    }

    /**
     * A null appMinimumVersion in the remote config means no version is ever forced. Otherwise the
     * app counts as too old only when the configured number is strictly greater than the current
     * one, so an equal version passes.
     */
    private fun isBelowMinimumVersion(currentVer: Long): Boolean {
        val appMinimumVersion = AppConfig.getConfig().appMinimumVersion
        return appMinimumVersion != null && FlipboardManager.instance.versionNumberOf(appMinimumVersion) > currentVer
    }

    /**
     * Uses the same strict comparison as isBelowMinimumVersion, but against appLatestVersion, so
     * it reports an optional update rather than a forced one.
     */
    private fun isUpdateAvailable(currentVer: Long): Boolean {
        val appLatestVersion = AppConfig.getConfig().appLatestVersion
        return appLatestVersion != null && FlipboardManager.instance.versionNumberOf(appLatestVersion) > currentVer
    }

    /**
     * The title, button and subtitle lookups share one rule. Only the two service keys listed map
     * to a string, and any other service yields 0, which later suppresses the alert.
     */
    private fun getLimitedAccessTitleId(service: String?): Int {
        return when (service) {
            "nytimes" -> AppStrings.limited_access_title
            "ft" -> AppStrings.limited_access_no_account_title
            else -> 0
        }
    }

    private fun getLimitedAccessButtonId(service: String?): Int {
        return when (service) {
            "nytimes" -> AppStrings.limited_access_no_account_message
            "ft" -> AppStrings.limited_access_message
            else -> 0
        }
    }

    private fun getLimitedAccessSubtitleId(service: String?): Int {
        return when (service) {
            "nytimes" -> AppStrings.limited_access_title
            "ft" -> AppStrings.limited_access_subscriber_title
            else -> 0
        }
    }

    /**
     * Shows a limited-access alert only for a service whose config came from the server and is
     * marked as a subscription service. A missing account, or an account without a subscription,
     * gets the button and title strings. An inactive subscription, or an active one with
     * disabledInList set, gets the message and subtitle strings. An active subscription with
     * disabledInList false shows nothing. Returns true only when a dialog was actually shown, so
     * callers can fall back to their normal path on false.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(
        activity: FlipboardActivity,
        service: String,
        disabledInList: Boolean,
        response: DialogItemClickListener,
    ): Boolean {
        var titleId = 0
        var messageId = 0
        AdManager.log.debug("FlipboardManager:tryShowLimitedAccessAlertForService")
        val magazine = FlipboardManager.instance.getConfigService(service)
        if (magazine != null && magazine.fromServer && magazine.isSubscriptionService) {
            val account = FlipboardManager.instance.user.getAccount(service)
            when {
                account == null -> {
                    messageId = getLimitedAccessButtonId(service)
                    titleId = getLimitedAccessTitleId(service)
                }
                // An account that exists but has no subscription falls through to the else branch,
                // and so is treated the same as having no account.
                account.hasSubscription() -> if (account.isSubscriptionActive()) {
                    if (!disabledInList) {
                        messageId = 0
                        titleId = 0
                    } else {
                        messageId = getLimitedAccessMessageId(service, disabledInList)
                        titleId = getLimitedAccessSubtitleId(service)
                    }
                } else {
                    messageId = getLimitedAccessMessageId(service, disabledInList)
                    titleId = getLimitedAccessSubtitleId(service)
                }
                else -> {
                    messageId = getLimitedAccessButtonId(service)
                    titleId = getLimitedAccessTitleId(service)
                }
            }
        }
        // A zero id means the service is not one of the two known keys, or the case needs no
        // alert. The resumed check keeps the fragment from being shown on an activity that is not
        // in the foreground.
        if (messageId <= 0 || titleId <= 0 || !activity.isResumed()) return false
        val dialog = activity.createAlertDialog(messageId, titleId)
        dialog.setListener(response)
        dialog.show(activity.supportFragmentManager, "limited_access")
        return true
    }

    /**
     * Chooses between two flows based on whether an email address is known. forReason selects the
     * wording for "comment", "flip" or any other reason, and userid and navFrom are only copied
     * into the usage events.
     */
    fun showEmailConfirmDialog(
        activity: FlipboardActivity,
        userid: String?,
        sectionTitle: String?,
        emailAddress: String?,
        forReason: String,
        navFrom: String,
    ) {
        // A null address and an empty address are treated alike. Both lead to the prompt that asks
        // the user to add an address, whose positive button opens the "detail" web link through
        // DetailDialogListener.
        if (emailAddress == null || emailAddress.isEmpty()) {
            // no email address known: ask the user to add one
            val socialDialog = ListDialogFragment()
            val message = when (forReason) {
                "comment" -> AppStrings.require_email_for_comment_message
                "flip" -> AppStrings.require_email_for_flip_message
                else -> AppStrings.require_email_message
            }
            socialDialog.setMessage(message)
            socialDialog.setPositiveButton(AppStrings.require_email_button)
            socialDialog.setNegativeButton(AppStrings.not_now)
            socialDialog.setListener(DetailDialogListener(activity))
            socialDialog.show(activity, "require_email")

            val usage = UsageEvent.create(EventAction.display, EventCategory.general)
            usage.set(CommonEventData.type, "require_email")
            usage.set(CommonEventData.section_id, userid)
            usage.set(CommonEventData.nav_from, navFrom)
            usage.submit()
        } else {
            // email address known: offer to send a confirmation mail
            val title = activity.getString(AppStrings.confirm_email_header_title)
            // The confirm message is formatted with two arguments, the email address and then the
            // section title, so every string chosen here must expect them in that order.
            val message = activity.getString(
                when (forReason) {
                    "comment" -> AppStrings.confirm_email_for_comment_message
                    "flip" -> AppStrings.confirm_email_for_flip_message
                    else -> AppStrings.confirm_email_message
                },
                emailAddress,
                sectionTitle
            )
            val dialog = ActionDialog.createFromText(activity, title, message)
            dialog.setPrimaryAction(AppStrings.confirm_email_send) {
                // The update request runs on the IO scheduler and reports back on the main thread.
                // A result opens the success dialog and an error shows a generic error message.
                // The click event below is submitted right away, without waiting for the request
                // to finish.
                FlipboardManager.instance.flapClient.api.updateEmail(emailAddress).subscribeOnIo().observeOnMain()
                    .doOnNext { result ->
                        showConfirmSuccessDialog(activity, emailAddress, result)
                    }
                    .doOnError { e ->
                        showConfirmEmailError(activity, e)
                    }
                    .subscribe(ErrorHandler())
                val usage = UsageEvent.create(EventAction.click, EventCategory.general)
                usage.set(CommonEventData.method, "tap_send")
                usage.set(CommonEventData.type, "confirm_email")
                usage.set(CommonEventData.section_id, userid)
                usage.set(CommonEventData.nav_from, navFrom)
                usage.submit()
            }
            dialog.setSecondaryAction(AppStrings.not_now) {
                val usage = UsageEvent.create(EventAction.click, EventCategory.general)
                usage.set(CommonEventData.method, "tap_not_now")
                usage.set(CommonEventData.type, "confirm_email")
                usage.set(CommonEventData.section_id, userid)
                usage.set(CommonEventData.nav_from, navFrom)
                usage.submit()
            }
            dialog.show()
            // The display event is submitted after show(), once per confirm dialog, while the
            // click events are submitted only when a button is pressed.
            val usage = UsageEvent.create(EventAction.display, EventCategory.general)
            usage.set(CommonEventData.type, "confirm_email")
            usage.set(CommonEventData.section_id, userid)
            usage.set(CommonEventData.nav_from, navFrom)
            usage.submit()
        }
    }

    /**
     * Tells the user the confirmation mail was sent. The "open mail" button launches the main
     * activity of the device's email-category app through a selector intent. An enter event is
     * logged when the dialog opens, and an exit event records whether the user chose "open_mail"
     * or "not_now".
     */
    private fun showConfirmSuccessDialog(activity: FlipboardActivity, email: String?, result: FlapObjectResult<*>) {
        val rDialog = ListDialogFragment().apply {
            setTitle(AppStrings.confirm_email_sent_title)
            setMessage(activity.getString(AppStrings.confirm_email_sent_message, email))
            setPositiveButton(AppStrings.open_mail_button)
            setNegativeButton(AppStrings.not_now)
            setListener(object : DialogItemClickListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val usageEvent = UsageEvent.create(EventAction.exit, EventCategory.alert)
                    usageEvent.set(CommonEventData.type, "confirm_email_prompt")
                    usageEvent.set(CommonEventData.method, "open_mail")
                    usageEvent.submit()
                    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    startActivity(intent)
                }

                override fun onCancel(dialog: DialogFragment) {
                    val usageEvent = UsageEvent.create(EventAction.exit, EventCategory.alert)
                    usageEvent.set(CommonEventData.type, "confirm_email_prompt")
                    usageEvent.set(CommonEventData.method, "not_now")
                    usageEvent.submit()
                }
            })
        }
        rDialog.show(activity, "confirm_success_dialog")
        val usageEvent = UsageEvent.create(EventAction.enter, EventCategory.alert)
        usageEvent.set(CommonEventData.type, "confirm_email_prompt")
        usageEvent.submit()
    }

    private fun showConfirmEmailError(activity: FlipboardActivity, e: Throwable?) {
        activity.getDialogHelper().showError(activity.getString(AppStrings.confirm_email_error))
    }

    /**
     * Asks the user to log in to a service again. Nothing happens when the service is null, when a
     * relogin is already in progress, or when there is no visible current activity. This means at
     * most one relogin dialog is open at a time.
     */
    fun reloginService(service: String?, returnAfterLogin: String?, message: String?, shouldStartFromSectionList: Boolean) {
        val flipboardManager = FlipboardManager.instance
        val log = flipboardManager.logger()
        // The log tag is the bare base tag for the main logger, and the base tag plus ": " and the
        // logger's name for any other logger. The same pattern repeats in handleReloginResult.
        if (log.isEnabled()) {
            Log.d(
                if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                "relogin $service, isReloggingIn=${flipboardManager.isReloggingIn()}"
            )
        }
        if (service != null && !flipboardManager.isReloggingIn()) {
            val socialMagazine = flipboardManager.getConfigService(service)
            // The flag is set only once a dialog is shown: every exit path of the dialog clears it.
            val activity = flipboardManager.currentActivity() as FlipboardActivity?
            if (activity != null && activity.isVisible()) {
                flipboardManager.setReloggingIn(true)
                val reloginDialog = ListDialogFragment()
                // A caller-supplied message wins. Otherwise the localized format string is filled
                // with the service's configured name.
                val messageText =
                    message ?: StringFormatter.format(
                        flipboardManager.appContext.getString(AppStrings.relogin_message_format),
                        socialMagazine.name
                    )
                reloginDialog.setMessage(messageText)
                reloginDialog.setNegativeButton(AppStrings.cancelButton)
                reloginDialog.setPositiveButton(AppStrings.confirm_button)
                reloginDialog.setListener(ReloginDialogListener(flipboardManager, shouldStartFromSectionList, activity, service, returnAfterLogin))
                reloginDialog.show(activity, "relogin")
            }
        }
    }

    /**
     * Holds everything the relogin answer needs. returnAfterLogin is passed to the login screen as
     * the section to open afterwards, and shouldStartFromSectionList decides whether a refusal
     * closes the current activity.
     */
    private class ReloginDialogListener(
        val manager: FlipboardManager,
        val shouldStartFromSectionList: Boolean,
        val activity: FlipboardActivity,
        val service: String,
        val returnAfterLogin: String?,
    ) : DialogItemClickListener() {
        /**
         * Opens the login screen for the service with request code 200. The relogging flag is not
         * cleared here; it stays set until the login result arrives. The old account is read
         * before launching, so the result handler can tell whether the login switched to a
         * different account.
         */
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            val user = manager.user
            val intent = Intent(activity, ServiceLoginActivity::class.java)
            intent.putExtra("service", service)
            intent.putExtra("viewSectionAfterSuccess", true)
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
            if ("thanks" == service) {
                intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
            }
            intent.putExtra("extra_entry_section_id", returnAfterLogin)
            val oldAccount = user.getAccount(service)
            activity.startActivityWithResultListener(intent, 200) { _, resultCode, _ ->
                handleReloginResult(manager, user, service, oldAccount, resultCode)
            }
        }

        /**
         * Clears the relogging flag first, so it is reset whether the login succeeded or not. On
         * success, a different account id triggers a full account change. Otherwise the new
         * account, if there is one, is just refreshed. Every open SectionActivity is then
         * finished, so sections are rebuilt for the new credentials.
         */
        private fun handleReloginResult(
            manager: FlipboardManager,
            user: User,
            service: String,
            oldAccount: Account?,
            resultCode: Int,
        ) {
            manager.setReloggingIn(false)
            if (resultCode == Activity.RESULT_OK) {
                val newAccount = user.getAccount(service)
                val log = manager.logger()
                if (log.isEnabled()) {
                    Log.i(
                        if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                        "relogin succeeded: old=$oldAccount, new=$newAccount"
                    )
                }
                // If either account is missing, this takes the update branch. That branch does
                // nothing when newAccount is null.
                if (oldAccount != null && newAccount != null && oldAccount.accountId() != newAccount.accountId()) {
                    user.handleAccountChange(service)
                } else {
                    newAccount?.let { user.updateAccount(it) }
                }
                FlipboardActivity.forEachInstance(SectionActivity::class.java) { arg ->
                        arg.finish()
                }
            } else {
                val log = manager.logger()
                if (log.isEnabled()) {
                    Log.i(
                        if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                        "relogin failed: $service"
                    )
                }
            }
        }

        /**
         * Declining clears the flag. It closes the current activity unless the relogin was started
         * from the section list.
         */
        override fun onNegativeClick(dialog: DialogFragment) {
            super.onNegativeClick(dialog)
            manager.setReloggingIn(false)
            if (!shouldStartFromSectionList) {
                activity.finish()
            }
        }

        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            manager.setReloggingIn(false)
        }
    }

    /**
     * Runs at launch and decides whether to show the update dialog and whether to raise the
     * rate-me flag. Both checks read the same "rate_time" timestamp, so showing the update prompt
     * also restarts the rate-me wait.
     */
    fun showLaunchPrompts(activity: Activity) {
        val launches = FlipboardManager.instance.launchCount()
        val remoteConfig = AppConfig.getConfig()
        val now = System.currentTimeMillis()
        val preferences = FlipboardManager.instance.sharedPreferences
        val lastAlert = preferences.getLong("rate_time", 0)

        // update prompts
        run {
            val numAlerts = preferences.getInt("update_alert_count", 0)
            // A maxUpdateAlerts of 0 or less means there is no cap. With a cap of 3, the fourth
            // check after three shown alerts finds numAlerts = 3 >= 3 and stays silent.
            val maxedAlerts = remoteConfig.maxUpdateAlerts > 0 &&
                    numAlerts >= remoteConfig.maxUpdateAlerts
            val versionNumber = getCurrentVersionNumber()

            // The gap is 24 × 3600 × 1000 = 86,400,000 ms, so at most one update alert appears per
            // day. The launch count must be strictly greater than the configured minimum, and the
            // app must be either out of date or below the minimum version.
            if (!maxedAlerts &&
                lastAlert < now - 24 * 3600 * 1000 &&
                launches > remoteConfig.minLaunchesToDisplayUpdate &&
                (isUpdateAvailable(versionNumber) || isBelowMinimumVersion(versionNumber))
            ) {
                // The timestamp and count are written before the dialog shows, so an alert counts
                // toward the cap even if the user dismisses it at once.
                preferences.edit()
                    .putLong("rate_time", now)
                    .putInt("update_alert_count", numAlerts + 1)
                    .apply()
                showUpdateAppDialog(activity)
            }
        }

        // rate me prompts
        run {
            val rateMe: Boolean
            val ready = HappyUserTracker.isHappyUser

            if (remoteConfig.appRatingURL != null) {
                val rateState = preferences.getString("rate_state", null)
                // An answer of "yes" or "no" stops rate-me for good. A "later" answer only adds
                // the extra wait checked below.
                val rateDismissed = rateState == "no" || rateState == "yes"
                val rateTime = lastAlert
                val rateLaunch = preferences.getInt("rate_launch", 0)
                val coolingDown = rateDismissed ||
                    FlipboardManager.instance.user.rateMeBlocker() != null ||
                    isRateMeLimitReached(preferences)
                if (coolingDown) {
                    rateMe = false
                } else if (rateTime == 0L) {
                    preferences.edit()
                        .putInt("rate_launch", launches)
                        .putLong("rate_time", now)
                        .apply()
                    rateMe = false
                } else {
                    // The config times are in seconds and are multiplied by 1000L. For example,
                    // minTimeToDisplayRateMe = 86400 with rateTime = T blocks the prompt until T +
                    // 86,400,000 ms. The launch rule works the same way: rateLaunch = 5 with
                    // minLaunchesToDisplayRateMe = 10 needs at least 15 launches.
                    val waitAfterLater = rateState == "later" &&
                        now < rateTime + remoteConfig.minTimeToDisplayRateMeAfterRateLater * 1000L
                    val waitForFirstRateMe =
                        now < rateTime + remoteConfig.minTimeToDisplayRateMe * 1000L
                    rateMe = !waitAfterLater &&
                        !waitForFirstRateMe &&
                        launches >= rateLaunch + remoteConfig.minLaunchesToDisplayRateMe &&
                        ready
                }
            } else {
                rateMe = false
            }

            // Nothing is shown here. A positive decision only sets the HappyUserTracker flag.
            if (rateMe) {
                HappyUserTracker.setFlag(true)
            }
        }
    }

    /**
     * A missing count reads as 0, so a configured maximum of 0 or less counts as already reached
     * on the first check.
     */
    fun isRateMeLimitReached(sharedPrefs: SharedPreferences): Boolean =
        sharedPrefs.getInt("rate_me_shown_count", 0) >= AppConfig.getConfig().maxTimesToDisplayRateMe

    /**
     * Builds the update dialog. If the app is below the minimum version, it gets only the update
     * button and the event is marked "forced". Otherwise it also gets a cancel button. The
     * activity must be a FlipboardActivity because of the cast when showing.
     */
    fun showUpdateAppDialog(activity: Activity) {
        val df = ListDialogFragment()
        val versionNumber = getCurrentVersionNumber()
        // The exit event starts with success = 0. The listener sets it to 1 on the update button
        // and submits it on dismiss, so each dialog reports one event.
        val evt = UsageEvent.create(EventAction.exit, EventCategory.alert)
        evt.set(CommonEventData.type, "update_app")
        evt.set(CommonEventData.success, 0)
        df.setListener(UpdateAppDialogListener(activity, evt, versionNumber))
        df.setPositiveButton(AppStrings.update_button)
        if (isBelowMinimumVersion(versionNumber)) {
            evt.set(CommonEventData.display_style, "forced")
        } else {
            df.setNegativeButton(AppStrings.cancelButton)
        }
        df.setMessage(AppStrings.update_app_message)
        df.show(activity as FlipboardActivity, "upgrade")
    }

    /**
     * The time field holds the version number passed in by showUpdateAppDialog, and onCancel uses
     * it to re-check whether the update is forced.
     */
    private class UpdateAppDialogListener(
        val activity: Activity,
        val event: UsageEvent,
        val time: Long,
    ) : DialogItemClickListener() {
        /**
         * Success is recorded even when appDownloadURL is null and no store page opens. When
         * isNook is set, a shop-details intent carrying a fixed product extra is sent instead of
         * viewing the URL.
         */
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            val appDownloadURL = AppConfig.getConfig().appDownloadURL
            if (appDownloadURL != null) {
                if (FlipboardManager.isNook) {
                    // Nook devices open the product page in the device's own store
                    val intent2 = Intent()
                    intent2.setAction("com.bn.sdk.shop.details")
                    intent2.putExtra(
                        "product_details_ean",
                        "2940043906816"
                    )
                    activity.startActivity(intent2)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadURL)))
                }
            }
            event.set(CommonEventData.success, 1)
        }

        /**
         * Cancelling a dialog that was shown as forced finishes the activity, so the user cannot
         * carry on with a version below the minimum.
         */
        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            // a forced update cannot be skipped
            if (isBelowMinimumVersion(time)) {
                activity.finish()
            }
        }

        override fun onDismiss(dialog: DialogFragment) {
            super.onDismiss(dialog)
            event.submit()
        }
    }

    /**
     * Asks the user to confirm a switch between a private and a public profile. It does nothing
     * when the saved profile already has the requested value. After onUpdateBegin, exactly one of
     * onUpdateEnd or onUpdateCancel is expected, depending on the outcome. Cancelling or pressing
     * the negative button calls onUpdateCancel without contacting the server.
     */
    fun showPrivacyChangeDialog(
        context: Context,
        newIsPrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        if (FlipboardManager.instance.user.privateProfile == newIsPrivate) {
            return
        }
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(
            if (newIsPrivate) {
                AppStrings.make_private_title
            } else {
                AppStrings.make_public_title
            },
        )
        builder.setMessage(
            if (newIsPrivate) {
                AppStrings.make_private_message
            } else {
                AppStrings.make_public_message
            },
        )
        builder.setPositiveButton(
            if (newIsPrivate) {
                AppStrings.make_private_button
            } else {
                AppStrings.confirm_button
            },
        ) { _, _ ->
            onUpdateBegin()
            val result = FlipboardManager.instance.flapClient.api.setPrivateProfile(newIsPrivate)
            // A response with success false throws inside doOnNext, which sends it down the error
            // path. There, onUpdateCancel runs instead of onUpdateEnd, and the locally saved
            // privacy flag is left unchanged.
            result.subscribeOnIo().observeOnMain()
                .doOnNext { response ->
                    if (!response.success) {
                        throw IOException("Error occurred during updateAccountProfile")
                    }
                    // The value stored is the one the server returned, not newIsPrivate, and it is
                    // saved right away.
                    FlipboardManager.instance.user.privateProfile = response.privateProfile
                    FlipboardManager.instance.user.save()
                }
                .doOnError {
                    onUpdateCancel()
                    // The error message appears only when the context is a FlipboardActivity. For
                    // any other context, the caller learns of the failure only through
                    // onUpdateCancel.
                    val activityOwner = context as? FlipboardActivity
                    if (activityOwner != null) {
                        val helper = activityOwner.getDialogHelper()
                        helper?.showError(context.getString(AppStrings.privacy_update_error))
                    }
                }
                .doOnComplete { onUpdateEnd() }
                .subscribe(ErrorHandler())
        }
        builder.setNegativeButton(AppStrings.cancelButton) { _, _ ->
            onUpdateCancel()
        }
        builder.setOnCancelListener {
            onUpdateCancel()
        }
        builder.show()
    }

    /**
     * Asks the user to make their profile public before commenting or flipping. forReason picks
     * the title, using the generic one for any reason other than "comment" or "flip". Accepting
     * opens UpdateAccountActivity.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val df = ListDialogFragment()
        val title = when (forReason) {
            "comment" -> AppStrings.make_profile_public_for_comment_title
            "flip" -> AppStrings.make_profile_public_for_flip_title
            else -> AppStrings.make_profile_public_title
        }
        df.setTitle(title)
        df.setMessage(AppStrings.make_profile_public_message)
        df.setPositiveButton(AppStrings.make_profile_public_button)
        df.setNegativeButton(AppStrings.not_now)
        df.setListener(UpdateAccountDialogListener(df))
        df.show(activity, "make_profile_public")
    }

    /**
     * Here activity is the dialog fragment itself. Its requireContext() is used to build the
     * intent, which needs the fragment to still be attached when the button is pressed.
     */
    private class UpdateAccountDialogListener(val activity: ListDialogFragment) : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            activity.startActivity(Intent(activity.requireContext(), UpdateAccountActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Handles the require-email prompt. The positive button opens the "detail" web link so the
     * user can add an address, and both buttons dismiss the dialog.
     */
    private class DetailDialogListener(private val activity: FlipboardActivity) : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            WebLinkOpener.open(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /** Asks a signed-out user to sign in first; [navFrom] names the action that asked. */
    fun showSignInPrompt(context: Context, navFrom: String) {
        // A context that is not a FlipboardActivity returns without any dialog. The login is
        // started for a result with an empty callback, and the cancel button keeps the listener's
        // default behaviour.
        val activity = context as? FlipboardActivity ?: return
        val dialog = ListDialogFragment()
        dialog.setTitle(AppStrings.account_required_title)
        dialog.setMessage(AppStrings.account_required_message)
        dialog.setPositiveButton(AppStrings.log_in)
        dialog.setNegativeButton(AppStrings.cancel_button)
        dialog.setListener(object : DialogItemClickListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                flipboard.activities.AccountLoginActivity.startForResult(activity, navFrom) { }
            }
        })
        dialog.show(activity, "sign_in_prompt")
    }
}
