/*
 * Shows one radio-style row per theme mode and applies the mode the user picks. While the screen
 * is built, the row matching ThemeManager's current mode is checked and remembered. Selecting a
 * row unchecks the remembered one by hand and changes ThemeManager's mode only if it differs.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads.ThemeManager
import flipboard.preference.RadioButtonPreference

class ThemeSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The row currently shown as checked. It is null when no listed mode matches the current mode,
     * such as one skipped on an older API level.
     */
    private var currentCheckedPreference: CheckBoxPreference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            val currentMode = ThemeManager.currentMode()
            for (mode in ThemeManager.Mode.values()) {
                // Modes that need API 29 are left out on older devices
                if (mode.requiresApi29 && Build.VERSION.SDK_INT < 29) continue

                RadioButtonPreference(context).apply {
                    setTitle(mode.displayNameResId)
                    // At most one row is checked here, since each mode appears once in the list.
                    isChecked = mode == currentMode

                    if (isChecked) {
                        currentCheckedPreference = this
                    }

                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onThemeSelected(this@apply, mode)
                    }
                    isIconSpaceReserved = false
                }.let(::addPreference)
            }
        }
    }

    /**
     * Handles a click on a theme row. Clicking a different row unchecks the previous one and
     * records the new one. setMode is skipped when the chosen mode is already active, so tapping
     * the current theme changes nothing. Returns true, so the click counts as handled.
     */
    private fun onThemeSelected(thisApply: RadioButtonPreference, mode: ThemeManager.Mode): Boolean {
        if (currentCheckedPreference != thisApply) {
            currentCheckedPreference?.isChecked = false
            currentCheckedPreference = thisApply
        }
        if (ThemeManager.currentMode() != mode) {
            ThemeManager.setMode(mode)
        }
        return true
    }
}
