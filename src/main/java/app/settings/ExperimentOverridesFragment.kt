package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.experiments.EnthusiastOnboardingTest
import app.experiments.NglTest
import flipboard.service.FlipboardManager

class ExperimentOverridesFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Each list stores string keys, and "0" is the default meaning no override. The entry and
        // value arrays must stay the same length and in the same order.
        screen.X0(ListPreference(context).apply {
            E0("pref_key_ngl_experiment_725_override")
            Q0("Override NGL Experiment Treatment (725)")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override NGL Experiment Treatment (725)")
            // Entries and values come from the values and keys of the same map, so they stay
            // paired in that map's iteration order.
            l1(NglTest.overrideOptions.values.toTypedArray())
            m1(NglTest.overrideOptions.keys.toTypedArray())
            v0("0")
            // Only this override reports a change and asks for a restart; the other lists just
            // save their value.
            H0 { p, o -> onOverrideChanged(this@ExperimentOverridesFragment, context, p, o) }
            C0(false)
        })
        screen.X0(ListPreference(context).apply {
            E0("pref_key_prompt_add_local_to_home")
            Q0("Override prompting to add local topics to home (707)")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override prompting to add local topics to home (707)")
            l1(arrayOf("No Override", "Control", "Prompt to add local topics to home"))
            // The stored codes skip 2; only the listed strings are valid values.
            m1(arrayOf("0", "1", "3"))
            v0("0")
            C0(false)
        })
        screen.X0(ListPreference(context).apply {
            E0("pref_key_search_more_topics_override")
            Q0("Override no dynamic sections test (739)")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override no dynamic sections test (739)")
            l1(arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change"))
            m1(arrayOf("0", "3", "4", "5"))
            v0("0")
            C0(false)
        })
        screen.X0(ListPreference(context).apply {
            E0("pref_key_enthusiast_onboarding_experiment_768_override")
            Q0("Override enthusiast onboarding flow (768)")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override enthusiast onboarding flow options (768)")
            l1(EnthusiastOnboardingTest.overrideOptions.values.toTypedArray())
            m1(EnthusiastOnboardingTest.overrideOptions.keys.toTypedArray())
            v0("0")
            C0(false)
        })
        screen.X0(ListPreference(context).apply {
            E0("pref_key_prompt_personalize_for_you_1_1")
            Q0("Override Personalize for you 1.1")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override Personalize for you 1.1")
            l1(arrayOf("No Override", "Following First", "More to Follow First"))
            m1(arrayOf("0", "3", "4"))
            v0("0")
            C0(false)
        })

        setPreferenceScreen(screen)
    }

    private fun onOverrideChanged(
        fragment: ExperimentOverridesFragment,
        context: Context,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // Returning true lets the new value be saved after the manager is notified.
        FlipboardManager.getInstance().onExperimentOverrideChanged(fragment.W0())
        AppRestarter.showErrorDialog(context, "Experiment treatment override changed")
        return true
    }
}
