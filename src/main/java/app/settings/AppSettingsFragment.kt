package app.settings

import alertdialog.AlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads.setTitleText
import app.res.AppStrings
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyChangeHelper

/**
 * Preference fragment for app settings
 */
class AppSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Adds a reset entry that asks for confirmation first. The app is reset only from the dialog's
     * positive button.
     */
    private fun addResetPreference(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        // Flattening when empty keeps a category with no entries from showing as a blank group.
        category.setFlattenWhenEmpty(true)
        category.C0(false)
        screen.X0(category)
        var pref: Preference = Preference(context)
        pref.P0(AppStrings.reset_app)
        pref.I0 {
            val builder = AlertDialogBuilder(context)
            // The app title is formatted into the confirmation title, so the dialog names the app
            // being reset.
            val title = getString(AppStrings.confirm_reset_app_title, getString(AppStrings.flipboard_app_title))
            builder.setTitleText(title)
            builder.setMessageRes(AppStrings.confirm_reset_app_message)
            builder.setPositiveButton(AppStrings.reset_app) { _: DialogInterface, _: Int ->
                FlipboardManager.getInstance().resetApp(activity)
            }
            // A null listener makes cancel just close the dialog with no other effect.
            builder.setNegativeButton(AppStrings.cancel_button, null)
            builder.showDialog()
            true
        }
        pref.C0(false)
        category.X0(pref)
    }

    private fun addSettingsCategory(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setFlattenWhenEmpty(true)
        category.C0(false)
        screen.X0(category)

        var pref = Preference(context)
        pref.P0(AppStrings.open_source_licenses)
        pref.I0 {
            GenericActivity.start(context, 1)
            true
        }
        pref.C0(false)
        category.X0(pref)

        pref = Preference(context)
        pref.P0(AppStrings.app_license)
        pref.I0 {
            GenericActivity.start(context, 0)
            true
        }
        pref.C0(false)
        category.X0(pref)

        run {
            val titleRes = AppStrings.legal
            pref = Preference(context)
            pref.P0(titleRes)
            // This entry opens an intent directly, so it needs no click handler.
            pref.D0(GenericFragmentActivity.createIntent(context, getString(titleRes), 2, "settings", 1))
            pref.C0(false)
            category.X0(pref)
        }

        run {
            // Starts from the stored user state, so the switch reflects the current value when the
            // screen opens.
            val twitterStatusPref = SwitchPreferenceCompat(context)
            twitterStatusPref.Y0(FlipboardManager.getInstance().getUserState().twitterStatusEnabled)
            twitterStatusPref.P0(AppStrings.twitter_status)
            twitterStatusPref.I0 {
                // The switch has already changed by the time the click handler runs, so this is
                // the value the user wants to apply.
                val shouldTwitterEnabledNow = twitterStatusPref.X0()
                // The three callbacks run inside the privacy dialog's flow. The last one puts the
                // switch back to its old value when the change is not applied.
                PrivacyChangeHelper.showPrivacyChangeDialog(context, shouldTwitterEnabledNow, {
                    twitterStatusPref.x0(false)
                }, {
                    twitterStatusPref.x0(true)
                }, {
                    twitterStatusPref.Y0(!shouldTwitterEnabledNow)
                })
                true
            }
            twitterStatusPref.C0(false)
            category.X0(twitterStatusPref)
        }
    }

    /**
     * The settings category is added before the reset category, so reset appears last.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addSettingsCategory(context, screen)
        addResetPreference(context, screen)
        preferenceScreen = screen
    }

}
