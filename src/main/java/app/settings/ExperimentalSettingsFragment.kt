package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardPrefs

/**
 * Experimental toggles, stored in the "flipboard_settings" preferences.
 */
class ExperimentalSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        // Binds this screen to the "flipboard_settings" file, which is where the companion readers
        // must look for the same keys.
        preferenceManager.r("flipboard_settings")
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Toggle the use of a forced dark theme for WebViews
        preferenceScreen.X0(CheckBoxPreference(context).apply {
            E0("pref_key_allow_web_view_force_dark_mode")
            Q0("Allow WebView force dark mode")
            v0(false)
            // C0(false) is set on every entry here, so each row is laid out without reserving an
            // icon space.
            C0(false)
        })

        // Toggle between chrome custom tabs and webviews for deep links
        preferenceScreen.X0(CheckBoxPreference(context).apply {
            E0("pref_key_use_chrome_custom_tabs")
            Q0("Use Chrome Custom Tabs")
            v0(false)
            C0(false)
        })

        // Always allow rotation
        preferenceScreen.X0(CheckBoxPreference(context).apply {
            E0("pref_key_always_allow_rotation")
            Q0("Always allow rotation")
            v0(false)
            C0(false)
        })

        // Toggle whether NGL pages should use snap scrolling
        preferenceScreen.X0(CheckBoxPreference(context).apply {
            E0("pref_key_enable_ngl_snap_scrolling")
            Q0("Enable NGL snap-scrolling")
            v0(false)
            // Returning true from the handler lets the new value be stored; the dialog only
            // reports it.
            H0 { preference, newValue -> onNglSnapScrollingChanged(context, preference, newValue) }
            C0(false)
        })

        f4(preferenceScreen)
    }

    /**
     * Shows a message when NGL snap-scrolling is toggled.
     */
    private fun onNglSnapScrollingChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        // A value that is not exactly true, including null, is reported as disabled.
        AppRestarter.showErrorDialog(context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    companion object {
        /**
         * Reads the same key and default as the checkbox above, so the checkbox key and this read
         * must change together.
         */
        fun isNglSnapScrollingEnabled() = FlipboardPrefs.getSharedPreferences().getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        fun isAlwaysAllowRotation() = FlipboardPrefs.getSharedPreferences().getBoolean("pref_key_always_allow_rotation", false)
    }
}
