/*
 * Shows a debug screen of list choices that force a treatment for several experiments, each saved
 * as a string in the "flipboard_settings" preferences under its own key. Every list defaults to
 * "0", which is the "No Override" entry wherever the entries are written out here. Only the first
 * list has a change listener, which notifies FlipboardManager and offers to restart the app. The
 * other lists just save the new value.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.experiments.NglExperiment
import app.experiments.Override768Experiment
import flipboard.service.FlipboardManager

class ExperimentOverridesFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(ListPreference(context).apply {
            setKey("pref_key_ngl_experiment_725_override")
            setTitle("Override NGL Experiment Treatment (725)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override NGL Experiment Treatment (725)")
            // Labels and stored values come from the values and keys of one map, so they line up
            // by position; the stored value is a key of NglExperiment.groupLabels.
            setEntries(NglExperiment.groupLabels.values.toTypedArray())
            setEntryValues(NglExperiment.groupLabels.keys.toTypedArray())
            setDefaultValue("0")
            // The fragment is named explicitly because "this" inside apply refers to the
            // ListPreference.
            setOnPreferenceChangeListener { p, o -> onOverrideChanged(this@ExperimentOverridesFragment, context, p, o) }
            setIconSpaceReserved(false)
        })
        screen.addPreference(ListPreference(context).apply {
            setKey("pref_key_prompt_add_local_to_home")
            setTitle("Override prompting to add local topics to home (707)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override prompting to add local topics to home (707)")
            setEntries(arrayOf("No Override", "Control", "Prompt to add local topics to home"))
            // The stored values skip "2", so picking "Prompt to add local topics to home" saves
            // "3"; code reading this key sees only "0", "1" or "3" from this list.
            setEntryValues(arrayOf("0", "1", "3"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
        })
        screen.addPreference(ListPreference(context).apply {
            setKey("pref_key_search_more_topics_override")
            setTitle("Override no dynamic sections test (739)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override no dynamic sections test (739)")
            setEntries(arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change"))
            // Same pattern: "Hint Only" saves "3", "Title change only" saves "4", and both
            // together save "5".
            setEntryValues(arrayOf("0", "3", "4", "5"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
        })
        screen.addPreference(ListPreference(context).apply {
            setKey("pref_key_enthusiast_onboarding_experiment_768_override")
            setTitle("Override enthusiast onboarding flow (768)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override enthusiast onboarding flow options (768)")
            // Entries and values again come from one map, here Override768Experiment.groupLabels,
            // so they pair by position.
            setEntries(Override768Experiment.groupLabels.values.toTypedArray())
            setEntryValues(Override768Experiment.groupLabels.keys.toTypedArray())
            setDefaultValue("0")
            setIconSpaceReserved(false)
        })
        screen.addPreference(ListPreference(context).apply {
            setKey("pref_key_prompt_personalize_for_you_1_1")
            setTitle("Override Personalize for you 1.1")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Personalize for you 1.1")
            setEntries(arrayOf("No Override", "Following First", "More to Follow First"))
            setEntryValues(arrayOf("0", "3", "4"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
        })

        setPreferenceScreen(screen)
    }

    /**
     * Returning true lets the framework save the new value, and the dialog then lets the user
     * relaunch through AppRestarter.
     */
    private fun onOverrideChanged(
        fragment: ExperimentOverridesFragment,
        context: Context,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        FlipboardManager.instance.onExperimentOverrideChanged(fragment.requireActivity())
        AppRestarter.showErrorDialog(context, "Experiment treatment override changed")
        return true
    }
}
