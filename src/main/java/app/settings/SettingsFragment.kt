/*
 * Builds the app's main settings screen in code and keeps some row summaries in sync with stored
 * values. onCreatePreferences adds one category per area, in a fixed order, and each add method
 * decides from login state, remote config, consent availability and debug mode which rows to
 * include. Rows either open a sub-fragment, start an activity, or run a click handler in this
 * class. A shared-preferences listener, registered in onCreate and removed in onDestroy, rewrites
 * the summaries of keyed rows when their underlying values change. The content-guide row instead
 * follows the current edition through an observable.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads.LocationPrompts
import app.ads.ThemeManager
import app.ads.WebLinkOpener
import androidx.appcompat.app.AlertDialog
import consent.CcpaConsent
import consent.GdprConsent
import app.res.AppStrings
import observers.ErrorHandler
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppConfig
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import util.bindTo
import util.observeOnMain

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Held in a field so that the same instance can be passed to both register and unregister; a
     * new lambda passed to unregister would not match the registered one.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        refreshPreferenceSummary(sharedPreferences, key)
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        // Rows that persist their own value, such as the fullscreen checkbox, read and write this
        // file rather than the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        // Categories appear on screen in the order of these calls, so reordering the calls
        // reorders the sections.
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            addAccountPreferences(context, this)
            addNotificationPreferences(context, this)
            addDisplayPreferences(context, this)
            addMutedAuthorsPreferences(context, this)
            addDataPreferences(context, this)
            addAboutPreferences(context, this)
            addDebugPreferences(context, this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener stays registered from creation until onDestroy, so summaries also change
        // while the screen is visible.
        FlipboardPrefs.getPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        FlipboardPrefs.getPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        FlipboardPrefs.getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        FlipboardPrefs.getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    /**
     * Maps a changed storage key to the row whose summary depends on it and recomputes that
     * summary from its source. Any other key, including null, matches no branch and does nothing.
     * Each lookup uses a safe call because some rows are added only conditionally; the
     * display-mode row, for example, is missing when the user is logged in, and findPreference
     * then returns null.
     */
    private fun refreshPreferenceSummary(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "cache_size", "cache_location" -> {
                val cachePreference = findPreference<Preference>(PREF_KEY_CONTENT_CACHE)
                cachePreference?.summary = CacheSettingsFragment.getSummary()
            }
            "mobile_data" -> {
                val reduceDataPreference = findPreference<Preference>(PREF_KEY_REDUCE_DATA)
                reduceDataPreference?.setSummary(AutoplaySettingsFragment.getCurrentDisplayNameResId())
            }
            // This key belongs to no row on this screen; it is only watched, because a change to
            // it alters the default display name shown on the display-mode row.
            PREF_KEY_NGL -> {
                val displayModePreference = findPreference<Preference>(PREF_KEY_DISPLAY_MODE)
                displayModePreference?.setSummary(DisplayModeSettingsFragment.getDefaultDisplayNameResId())
            }
            "pref_key_day_night_mode" -> {
                val themePreference = findPreference<Preference>(PREF_KEY_DISPLAY_THEME)
                themePreference?.setSummary(ThemeManager.currentMode().displayNameResId)
            }
        }
    }

    //region Account
    private fun addAccountPreferences(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply {
            flattenWhenEmpty = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val flipboardManager = FlipboardManager.instance
        // Only accounts where isAccountEnabled is false reach the else branch. If it is true and
        // the user is logged in, nothing is added and the category stays empty.
        if (flipboardManager.user.isAccountEnabled()) {
            if (!flipboardManager.isLoggedIn) {
                Preference(context).apply {
                    setTitle(AppStrings.settings_sign_in)
                    setSummary(AppStrings.settings_sign_in_summary)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onSignInClick()
                    }

                    isIconSpaceReserved = false
                }.let(category::addPreference)

                Preference(context).apply {
                    setTitle(AppStrings.settings_sign_up)
                    setSummary(AppStrings.settings_sign_up_summary)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onSignUpClick()
                    }

                    isIconSpaceReserved = false
                }.let(category::addPreference)

                // The reset-data row appears only together with sign-in and sign-up, that is, for
                // a logged-out user with accounts enabled.
                Preference(context).apply {
                    setTitle(AppStrings.settings_reset_data)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        showResetDataDialog(context)
                    }

                    isIconSpaceReserved = false
                }.let(category::addPreference)
            }
        } else {
            // These two rows navigate by themselves: the framework opens the named fragment or
            // starts the intent, so no click listener is needed.
            Preference(context).apply {
                setTitle(AppStrings.settings_account)
                fragment = AppSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }.let(category::addPreference)

            Preference(context).apply {
                setTitle(AppStrings.settings_update_account)
                intent = Intent(context, UpdateAccountActivity::class.java)
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }
    }

    private fun onSignInClick(): Boolean {
        launchAccountLogin(false)
        return true
    }

    private fun onSignUpClick(): Boolean {
        launchAccountLogin(true)
        return true
    }

    /**
     * Logs an alert-enter event, then shows a confirm/cancel dialog. The matching exit event is
     * sent from the dismiss listener, so each shown dialog yields one enter and one exit event,
     * whether it is closed by confirm, cancel or back.
     */
    private fun showResetDataDialog(context: Context): Boolean {
        // Captured and changed by the positive-button lambda. The dismiss listener runs after the
        // button handler, so it sees the updated value.
        var positiveButtonTapped = false
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        event.submit(true)
        AlertDialog.Builder(context).apply {
            setTitle(AppStrings.reset_data_dialog_title)
            setMessage(AppStrings.reset_data_dialog_message)
            setPositiveButton(AppStrings.reset_data_dialog_confirm) { _, _ ->
                positiveButtonTapped = true
                onResetDataConfirmed()
            }
            setNegativeButton(AppStrings.cancelButton, null)
            // Dismissal happens after any button click as well as on back or an outside tap, which
            // makes this the single place where the outcome is reported.
            setOnDismissListener {
                onResetDataDialogDismissed(positiveButtonTapped)
            }
            show()
        }

        // Returning true marks the click as handled, so the framework does no further navigation
        // for this row.
        return true
    }

    private fun onResetDataConfirmed() {
        FlipboardManager.instance.resetData(activity)
    }

    private fun onResetDataDialogDismissed(positiveButtonTapped: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        // compareTo(false) turns the flag into a number: true compared with false gives 1, false
        // compared with false gives 0.
        event.set(UsageEvent.CommonEventData.success, positiveButtonTapped.compareTo(false))
        event.submit(true)
    }

    /**
     * Sign-in and sign-up share this path, differing only in the negated flag passed as the fourth
     * argument. It does nothing when the host is not a FlipboardActivity. On a completed login or
     * sign-up, it restarts the app's launch activity.
     */
    private fun launchAccountLogin(isSignUp: Boolean) {
        (activity as? FlipboardActivity)?.let { activity ->
            AccountLoginActivity.startForResult(activity, "settings", null, !isSignUp,
                    false, false, false, false, 1337) {
                // The result can arrive after this fragment has been detached; then the fragment's
                // context is null and the callback stops here.
                val context = this.context ?: return@startForResult
                if (it.isSignUpOrLoginCompleted) {
                    val intent = LaunchActivity.intentFor(context, "settings")
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current
                    // task, including this settings screen, before the launch activity starts.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }

    //endregion

    //region Notification
    private fun addNotificationPreferences(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply {
            flattenWhenEmpty = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // The push-notification row appears only when both the config grouping and the user's push
        // settings are non-null; see pushNotificationsEnabled.
        if (pushNotificationsEnabled()) {
            FLPreference(context).apply {
                setTitle(AppStrings.settings_push_notifications)
                fragment = PushNotificationSettingsFragment::class.java.name
                url = "537"
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }

        Preference(context).apply {
            setTitle(AppStrings.settings_widget)
            fragment = WidgetSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        // The when expression takes only the first true branch, so CCPA is preferred: at most one
        // consent row is shown, and none when neither consent is available.
        when {
            CcpaConsent.isAvailable() -> Preference(context).apply {
                setTitle(AppStrings.settings_ccpa)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onNotificationsClick()
                }
                isIconSpaceReserved = false
            }.let(category::addPreference)
            GdprConsent.isAvailable() -> Preference(context).apply {
                setTitle(AppStrings.settings_gdpr)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onSocialNotificationsClick()
                }
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }
    }

    private fun pushNotificationsEnabled(): Boolean {
        val flipboardManager = FlipboardManager.instance
        val appConfig = AppConfig.getConfig()
        // Both values must be present. A config that has groupings while the user has no push
        // settings, or the reverse, hides the row.
        return appConfig.pushNotificationSettingsGrouped != null &&
                flipboardManager.user.getPushNotificationSettings() != null
    }

    private fun onNotificationsClick(): Boolean {
        (activity as? FlipboardActivity)?.let(CcpaConsent::showDialog)
        return true
    }

    private fun onSocialNotificationsClick(): Boolean {
        (activity as? FlipboardActivity)?.let(GdprConsent::showDialog)
        return true
    }
    //endregion

    //region Display
    private fun addDisplayPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(AppStrings.settings_display_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val flipboardManager = FlipboardManager.instance
        // The display-mode row exists only for a logged-out user with NGL off. In every other case
        // refreshPreferenceSummary finds no row for the NGL key and skips it.
        if (!flipboardManager.isLoggedIn && !flipboardManager.isNglEnabled()) {
            Preference(context).apply {
                key = PREF_KEY_DISPLAY_MODE
                // The key is set only so refreshPreferenceSummary can find the row; with
                // persistence off, the row never writes a value under that key.
                isPersistent = false
                setTitle(AppStrings.settings_display_mode)
                setSummary(DisplayModeSettingsFragment.getDefaultDisplayNameResId())
                fragment = DisplayModeSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }

        Preference(context).apply {
            key = PREF_KEY_DISPLAY_THEME
            isPersistent = false
            setTitle(AppStrings.settings_display_theme)
            setSummary(ThemeManager.currentMode().displayNameResId)
            fragment = ThemeSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            setTitle(AppStrings.settings_density_title)
            intent = Intent(context, SettingsDensityActivity::class.java)
            isIconSpaceReserved = false
        }.let(category::addPreference)

        // Unlike the navigation rows, this row persists a boolean under "fullscreen" in the
        // settings file named in onCreatePreferences, starting as false until the user first
        // toggles it.
        FLCheckBoxPreference(context).apply {
            key = "fullscreen"
            setTitle(AppStrings.settings_fullscreen)
            setDefaultValue(false)
            url = "549"
            // In androidx, a two-state preference toggles and stores its new value in onClick,
            // before this listener runs. applyFullscreen therefore runs after the new value has
            // been written.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onFullscreenClick()
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }

    private fun onFullscreenClick(): Boolean {
        (activity as? FlipboardActivity)?.applyFullscreen()
        return true
    }
    //endregion

    //region Debug
    private fun addDebugPreferences(context: Context, screen: PreferenceScreen) {
        // When debug mode is off, the whole category is skipped and the screen ends with the About
        // section.
        if (!FlipboardManager.instance.isDebugEnabled()) {
            return
        }

        val category = PreferenceCategory(context).apply {
            setTitle(AppStrings.settings_debug_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        Preference(context).apply {
            title = "Tools"
            fragment = InternalToolsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            title = "Edu & Hints"
            fragment = EduResetFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            title = "Ads"
            fragment = DebugSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            title = "Labs"
            fragment = ExperimentalSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            title = "Experiments"
            fragment = ExperimentOverridesFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            title = "Debug Logs"
            fragment = LogFlagsFragment::class.java.name
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }
    //endregion

    private fun addAboutPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(AppStrings.settings_about_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        Preference(context).apply {
            setTitle(AppStrings.settings_help)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                this@SettingsFragment.onHelpClick()
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            setTitle(AppStrings.settings_about)
            // The summary reads as the localized version label, a space, the version name, a comma
            // and a space, then the version code.
            val version = getString(AppStrings.settings_version)
            val flipboardManager = FlipboardManager.instance
            setSummary(version + " " + flipboardManager.appVersionName + ", " + flipboardManager.appVersionCode)
            intent = Intent(context, AboutActivity::class.java)
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            setTitle(AppStrings.settings_privacy_policy)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                this@SettingsFragment.onPrivacyPolicyClick(context)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }

    private fun onHelpClick(): Boolean {
        activity?.let(WebLinkOpener::open)
        return true
    }

    private fun onPrivacyPolicyClick(context: Context): Boolean {
        // Opens the URL from remote config, with the localized privacy-policy label as its title
        // and "settings" as the source.
        ActivityNavigator.openUrl(context, getString(AppStrings.settings_privacy_policy), AppConfig.getConfig().privacyPolicyURLString, "settings")
        return true
    }

    private fun addMutedAuthorsPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(AppStrings.settings_content_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        Preference(context).apply {
            setTitle(AppStrings.settings_muted_authors)
            // Computed once when the screen is built. Afterwards it is refreshed only when
            // MuteActivity returns, in onMuteAuthorsClick.
            summary = getMutedAuthorsSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onMuteAuthorsClick(context, this@apply)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(context).apply {
            setTitle(AppStrings.settings_blocked_users)
            intent = Intent(context, ManageBlockedUsersActivity::class.java)
            isIconSpaceReserved = false
        }.let(category::addPreference)

        // This check also guarantees, at build time, that the host is a FlipboardActivity, which
        // the unchecked cast in onUpgradeClick depends on.
        if (activity is FlipboardActivity && LocationPrompts.isLocationAvailableForLocale()) {
            Preference(context).apply {
                setTitle(AppStrings.settings_local_topics)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onUpgradeClick()
                }
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }

        // The content-guide row gets no summary until the edition observable first emits. Each
        // later emission rewrites it on the main thread.
        FLPreference(context).apply {
            setTitle(AppStrings.settings_content_guide)
            url = "394"
            fragment = EditionSettingsFragment::class.java.name

            // The summary follows the current edition once it is known
            EditionManager.observeCurrent().observeOnMain()
                    .bindTo(this@SettingsFragment)
                    .doOnNext { onContentGuideLoaded(this@apply) }
                    .subscribe(ErrorHandler())
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }

    /**
     * A count of 0 gives the "none" string, 1 gives the singular format with 1, and any other
     * count, e.g. 5, gives the plural format with 5.
     */
    private fun getMutedAuthorsSummary(): String {
        val muteCount = FlipboardManager.instance.user.muteCount
        return when (muteCount) {
            0 -> getString(AppStrings.settings_muted_authors_none)
            1 -> getString(AppStrings.settings_muted_authors_singular_format, 1)
            else -> getString(AppStrings.settings_muted_authors_plural_format, muteCount)
        }
    }

    /**
     * Whatever result code or data MuteActivity returns, the row's summary is recomputed from the
     * user's current mute count.
     */
    private fun onMuteAuthorsClick(context: Context, thisApply: Preference): Boolean {
        (activity as? FlipboardActivity)?.startActivityWithResultListener(
                Intent(context, MuteActivity::class.java), 1338) { _, _, _ ->
            thisApply.summary = getMutedAuthorsSummary()
        }
        return true
    }

    /**
     * Uses the unchecked cast, so it relies on the host check made when the row was added.
     */
    private fun onUpgradeClick(): Boolean {
        LocationPrompts.onLocalTopicsRequested(activity as FlipboardActivity, "settings")
        return false
    }

    private fun getContentGuideSummary(): String {
        // Uses the current edition's display name, or the localized "none" string when no edition
        // is set.
        return EditionManager.currentEdition()?.displayName ?: getString(AppStrings.settings_content_guide_none)
    }

    /**
     * Ignores the emitted value and re-reads the current edition through getContentGuideSummary.
     */
    private fun onContentGuideLoaded(thisApply: FLPreference) {
        thisApply.summary = getContentGuideSummary()
    }

    private fun addDataPreferences(context: Context, screen: PreferenceScreen) {
        // also adds the category to the screen first, then let passes the same category into the
        // block that fills it.
        PreferenceCategory(context).apply {
            setTitle(AppStrings.settings_data_category)
            isIconSpaceReserved = false
        }.also(screen::addPreference).let { category ->
            Preference(context).apply {
                key = PREF_KEY_REDUCE_DATA
                // Not persisted; the key exists so that a change to "mobile_data" can find this
                // row and reset its summary.
                isPersistent = false
                setTitle(AppStrings.settings_reduce_data_usage)
                setSummary(AutoplaySettingsFragment.getCurrentDisplayNameResId())
                fragment = AutoplaySettingsFragment::class.java.name
                isIconSpaceReserved = false
            }.let(category::addPreference)

            FLPreference(context).apply {
                key = PREF_KEY_CONTENT_CACHE
                isPersistent = false
                setTitle(AppStrings.settings_content_cache)
                // Recomputed by refreshPreferenceSummary whenever "cache_size" or "cache_location"
                // changes.
                summary = CacheSettingsFragment.getSummary()
                fragment = CacheSettingsFragment::class.java.name
                url = "550"
                isIconSpaceReserved = false
            }.let(category::addPreference)
        }
    }

    /**
     * Keys used to look rows up. Every row that uses them has persistence off, except that
     * PREF_KEY_NGL is only ever watched as a storage key.
     */
    companion object {
        private const val PREF_KEY_DISPLAY_MODE = "pref_key_display_mode"
        private const val PREF_KEY_DISPLAY_THEME = "pref_key_display_theme"
        private const val PREF_KEY_NGL = "pref_key_ngl_toggle"
        private const val PREF_KEY_REDUCE_DATA = "pref_key_reduce_data_usage"
        private const val PREF_KEY_CONTENT_CACHE = "pref_key_content_cache"
    }
}
