/*
 * Builds the app settings screen in code. onCreatePreferences creates an empty PreferenceScreen,
 * adds an account category, a settings category and a reset category in that order, and only then
 * installs the screen. Each category is attached to the screen before its entries are added. Some
 * entries carry an Intent that opens another screen. Others set a click listener that shows a
 * dialog or navigates, and return true to mark the click handled.
 */
package app.settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import flipboard.service.AppPromptManager

/**
 * Preference fragment for app settings
 */
class AppSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Adds a category with one entry that asks for confirmation before resetting. The reset runs
     * only from the dialog's positive button. The cancel button has no listener, so it just closes
     * the dialog.
     */
    private fun addResetPreference(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.flattenWhenEmpty = true
        category.setIconSpaceReserved(false)
        // The category must join the screen first. An androidx preference added to a group
        // attaches to that group's preference manager, and the category only has one once it sits
        // in the screen.
        screen.addPreference(category)
        var pref: Preference = Preference(context)
        pref.setTitle(AppStrings.reset_app)
        pref.setOnPreferenceClickListener {
            val builder = MaterialAlertDialogBuilder(context)
            // The confirmation title is formatted with the app's title string as its argument.
            val title = getString(AppStrings.confirm_reset_app_title, getString(AppStrings.flipboard_app_title))
            builder.setTitle(title)
            builder.setMessage(AppStrings.confirm_reset_app_message)
            builder.setPositiveButton(AppStrings.reset_app) { _: DialogInterface, _: Int ->
                FlipboardManager.instance.resetData(activity)
            }
            builder.setNegativeButton(AppStrings.cancel_button, null)
            builder.show()
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)
    }

    /** The account's e-mail address and password, each changed on a screen of its own. */
    private fun addAccountCategory(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.flattenWhenEmpty = true
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        // Each pair maps a title to a GenericActivity screen type. No click listener is set, so a
        // click launches the entry's Intent.
        for ((titleRes, type) in listOf(AppStrings.change_email to GenericActivity.TYPE_CHANGE_EMAIL, AppStrings.update_password to GenericActivity.TYPE_CHANGE_PASSWORD)) {
            val pref = Preference(context)
            pref.setTitle(titleRes)
            pref.setIntent(GenericActivity.createIntent(context, type))
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }
    }

    private fun addSettingsCategory(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.flattenWhenEmpty = true
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        var pref = Preference(context)
        pref.setTitle(AppStrings.open_source_licenses)
        pref.setOnPreferenceClickListener {
            (activity as? FlipboardActivity)?.let { ActivityNavigator.showCredits(it, "settings") }
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        pref = Preference(context)
        pref.setTitle(AppStrings.app_license)
        pref.setOnPreferenceClickListener {
            // The page title reuses the license string. The URL is read from the app config's
            // termsOfUseURLString each time the entry is clicked.
            ActivityNavigator.showWebPage(context, getString(AppStrings.app_license), AppConfig.getConfig().termsOfUseURLString, "settings")
            true
        }
        pref.setIconSpaceReserved(false)
        category.addPreference(pref)

        run {
            val titleRes = AppStrings.legal
            pref = Preference(context)
            pref.setTitle(titleRes)
            // A click launches this intent, whose title argument is the resolved legal string.
            pref.setIntent(GenericFragmentActivity.createIntent(context, getString(titleRes), 2, "settings", 1))
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val twitterStatusPref = SwitchPreferenceCompat(context)
            // The switch starts checked when the current user's privateProfile flag is true.
            twitterStatusPref.setChecked(FlipboardManager.instance.user.privateProfile)
            twitterStatusPref.setTitle(AppStrings.twitter_status)
            twitterStatusPref.setOnPreferenceClickListener {
                // androidx toggles a two-state preference before calling its click listener, so
                // isChecked already holds the value just chosen.
                val shouldTwitterEnabledNow = twitterStatusPref.isChecked
                // The three callbacks, in order, disable the switch, re-enable it, and set it back
                // to the opposite of the chosen value. When each one runs is decided by
                // showPrivacyChangeDialog.
                AppPromptManager.showPrivacyChangeDialog(context, shouldTwitterEnabledNow, {
                    twitterStatusPref.setEnabled(false)
                }, {
                    twitterStatusPref.setEnabled(true)
                }, {
                    twitterStatusPref.setChecked(!shouldTwitterEnabledNow)
                })
                true
            }
            twitterStatusPref.setIconSpaceReserved(false)
            category.addPreference(twitterStatusPref)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addAccountCategory(context, screen)
        addSettingsCategory(context, screen)
        addResetPreference(context, screen)
        preferenceScreen = screen
    }

}
