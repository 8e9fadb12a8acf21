/*
 * Shows the two display modes as radio-style entries and preselects one based on
 * NglExperiment.shouldStartInNgl. Clicking an entry unchecks the previously checked one, stores
 * whether Scroll was chosen in NglExperiment.nglToggle, and submits a usage event. The companion
 * applies the same preselection rule to return a mode's display name resource.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.experiments.NglExperiment
import app.res.AppStrings
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType

/**
 * Lets the user toggle between Flip and Scroll display modes.
 */
class DisplayModeSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The two display modes.
     */
    private enum class DisplayMode(val displayNameResId: Int) {
        /**
         * Declaration order sets the order of the entries on screen, because the loop walks
         * values().
         */
        Flip(AppStrings.display_mode_flip), Scroll(AppStrings.display_mode_scroll)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Tracks the one checked entry across all the click listeners, which capture this
        // variable, so single selection is kept by hand.
        var currentCheckedPreference: Any? = null

        val selectedDisplayMode = if (NglExperiment.shouldStartInNgl) DisplayMode.Scroll else DisplayMode.Flip

        for (displayMode in DisplayMode.values()) {
            val pref = RadioButtonPreference(context)
            pref.setTitle(displayMode.displayNameResId)
            pref.setChecked(displayMode == selectedDisplayMode)

            if (pref.isChecked) {
                currentCheckedPreference = pref
            }
            pref.setOnPreferenceClickListener {
                // Clicking the entry that is already checked skips the uncheck step, but it still
                // writes the toggle and logs the event.
                if (currentCheckedPreference != pref) {
                    (currentCheckedPreference as CheckBoxPreference?)?.setChecked(false)
                    currentCheckedPreference = pref
                }
                val newDisplayModeIsScroll = displayMode == DisplayMode.Scroll

                NglExperiment.nglToggle = newDisplayModeIsScroll

                // Choosing Scroll logs toggle_on, and choosing Flip logs toggle_off.
                val usageAction = if (newDisplayModeIsScroll) EventAction.toggle_on else EventAction.toggle_off
                val usageEvent = UsageEvent.create(usageAction, EventCategory.general)
                usageEvent.set(CommonEventData.type, EventDataType.ngl_opt_in_settings)
                usageEvent.submit(true)
                true
            }
            pref.setIconSpaceReserved(false)
            screen.addPreference(pref)
        }

        preferenceScreen = screen
    }

    companion object {
        /**
         * For example, shouldStartInNgl true gives Scroll and so display_mode_scroll, while false
         * gives display_mode_flip.
         */
        fun getDefaultDisplayNameResId():Int = (if (NglExperiment.shouldStartInNgl) DisplayMode.Scroll else DisplayMode.Flip).displayNameResId
    }
}
