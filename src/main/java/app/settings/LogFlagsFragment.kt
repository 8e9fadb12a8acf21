/*
 * Lists every logger name from FlipLogger as a checkbox. Each checkbox's state is read from its
 * logger when the screen is built, and each click flips that logger's enabled flag.
 */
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

        for (logName in FlipLogger.getLoggerNames()) {
            screen.addPreference(CheckBoxPreference(context).apply {
                setTitle(logName)
                setChecked(FlipLogger.getOrCreate(logName).isEnabled())
                // The handler inverts the logger's own flag rather than reading the checkbox, so
                // the two stay matched only while each click toggles both.
                setOnPreferenceClickListener {
                    toggleLogFlag(logName, it)
                }
                setIconSpaceReserved(false)
            })
        }
        setPreferenceScreen(screen)
    }

    private fun toggleLogFlag(logName: String, preference: Preference): Boolean {
        with(FlipLogger.getOrCreate(logName)) {
            setEnabled(!isEnabled())
        }
        return true
    }
}
