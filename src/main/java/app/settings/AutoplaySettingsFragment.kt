/*
 * Builds a single-choice list of autoplay options, reading and writing the selection through the
 * network manager's reduce-data-use setting. When the screen is built, the stored key is matched
 * against each option, and Enabled is used when nothing matches. Each row's click handler unchecks
 * the previously checked row before storing its own option's key. The companion repeats the same
 * lookup so other screens can show the label of the current choice.
 */
package app.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager
import app.res.AppStrings
import androidx.preference.CheckBoxPreference

internal class AutoplaySettingsFragment : PreferenceFragmentCompat() {
    /**
     * Declaration order sets the order of the rows on screen, and key is the exact string stored
     * in the setting.
     */
    private enum class AutoplayOption(val key: String, val displayNameResId: Int) {
        Enabled("enabled", AppStrings.autoplay_enabled),
        OnDemandVideoOnly("ondemand_video_only", AppStrings.autoplay_ondemand_video_only),
        OnDemand("ondemand", AppStrings.autoplay_ondemand),
        Disabled("disabled", AppStrings.autoplay_disabled)
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        val currentOption = AutoplayOption.values().firstOrNull {
            it.key == FlipboardManager.instance.networkManager.reduceDataUseSetting()
        } ?: AutoplayOption.Enabled
        // Holds the single checked row; every click listener shares it through the closure so it
        // can uncheck the old row.
        var currentCheckedPreference: CheckBoxPreference? = null
        for (option in AutoplayOption.values()) {
            val radioButton = RadioButtonPreference(context)
            radioButton.setTitle(option.displayNameResId)
            radioButton.setChecked(option == currentOption)
            if (radioButton.isChecked) {
                currentCheckedPreference = radioButton
            }
            radioButton.setOnPreferenceClickListener {
                // A click on the row that is already checked skips the uncheck but still writes
                // the same key again.
                if (currentCheckedPreference != radioButton) {
                    currentCheckedPreference?.setChecked(false)
                    currentCheckedPreference = radioButton
                }
                FlipboardManager.instance.networkManager.setReduceDataUseSetting(option.key)
                true
            }
            radioButton.setIconSpaceReserved(false)
            preferenceScreen.addPreference(radioButton)
        }

        setPreferenceScreen(preferenceScreen)
    }

    companion object {
        /**
         * A missing or unknown stored key yields the Enabled label; for example, a stored "foo"
         * gives autoplay_enabled.
         */
        fun getCurrentDisplayNameResId() = (AutoplayOption.values().firstOrNull {
            it.key == FlipboardManager.instance.networkManager.reduceDataUseSetting()
        } ?: AutoplayOption.Enabled).displayNameResId
    }

}
