package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads.FlipLogger

class LogFlagsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // One checkbox for each known logger, checked when that logger is currently enabled.
        for (logName in FlipLogger.loggerNames) {
            screen.X0(CheckBoxPreference(context).apply {
                Q0(logName)
                Y0(FlipLogger.getOrCreate(logName).isEnabled)
                I0 {
                    toggleLogFlag(logName, it)
                }
                C0(false)
            })
        }
        setPreferenceScreen(screen)
    }

    /**
     * This flips the logger's own flag instead of reading the checkbox, so the two can drift apart
     * if the logger is changed somewhere else.
     */
    private fun toggleLogFlag(logName: String, preference: Preference): Boolean {
        with(FlipLogger.getOrCreate(logName)) {
            isEnabled = !isEnabled
        }
        return true
    }
}
