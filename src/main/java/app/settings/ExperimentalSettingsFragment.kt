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
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Toggle the use of a forced dark theme for WebViews
        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_allow_web_view_force_dark_mode")
            setTitle("Allow WebView force dark mode")
            setDefaultValue(false)
            // setIconSpaceReserved(false) is set on every entry here, so each row is laid out without reserving an
            // icon space.
            setIconSpaceReserved(false)
        })

        // Toggle between chrome custom tabs and webviews for deep links
        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_use_chrome_custom_tabs")
            setTitle("Use Chrome Custom Tabs")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        // Always allow rotation
        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_always_allow_rotation")
            setTitle("Always allow rotation")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        // Toggle whether NGL pages should use snap scrolling
        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_enable_ngl_snap_scrolling")
            setTitle("Enable NGL snap-scrolling")
            setDefaultValue(false)
            // Returning true from the handler lets the new value be stored; the dialog only
            // reports it.
            setOnPreferenceChangeListener { preference, newValue -> onNglSnapScrollingChanged(context, preference, newValue) }
            setIconSpaceReserved(false)
        })

        setPreferenceScreen(preferenceScreen)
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
        fun isNglSnapScrollingEnabled() = FlipboardPrefs.getPreferences().getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        fun isAlwaysAllowRotation() = FlipboardPrefs.getPreferences().getBoolean("pref_key_always_allow_rotation", false)
    }
}
