package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import app.ads.AdsEduPrefs
import app.experiments.NglExperiment
import flipboard.service.FlipboardPrefs

internal class EduResetFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, str: String?) {
        val context = requireContext()
        // Nothing here is persisted through preference keys. Every item is a click action that
        // clears or resets state saved elsewhere, so that each prompt shows again.
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            addPreference(Preference(context).apply {
                title = "Reset Reader View Edu state"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onResetReaderViewEduClick(it)
                }
                isIconSpaceReserved = false
            })
            addPreference(Preference(context).apply {
                title = "Reset NGL Edu state"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onResetNglEduClick(this@EduResetFragment, it)
                }
                isIconSpaceReserved = false
            })
            addPreference(Preference(context).apply {
                title = "Reset Paywall Indicator hint state"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onResetPaywallHintClick(it)
                }
                isIconSpaceReserved = false
            })
            addPreference(Preference(context).apply {
                title = "Reset View History EDU"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    // Reset both View History edu prompts - main view history and view history home
                    FlipboardPrefs.getPreferences().edit()
                        .remove("view_history_edu_seen")
                        .remove("view_history_home_edu_seen")
                        .apply()
                    // view can be null if the fragment's view has been destroyed. In that case the
                    // state is still cleared, but no Snackbar is shown.
                    this@EduResetFragment.view?.let {
                        Snackbar.make(
                            it,
                            "View History EDU state cleared!",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    true
                }
                isIconSpaceReserved = false
            })
            addPreference(Preference(context).apply {
                title = "Reset Personalize EDU"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    AdsEduPrefs.setEduSeen("personalize_for_you", false)
                    this@EduResetFragment.view?.let {
                        Snackbar.make(
                            it,
                            "Personalize EDU state cleared!",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    true
                }
                isIconSpaceReserved = false
            })
            addPreference(Preference(context).apply {
                title = "Reset Search more Topics prompt"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    AdsEduPrefs.setEduSeen("search_more_topics_tooltip", false)
                    this@EduResetFragment.view?.let {
                        Snackbar.make(
                            it,
                            "Search more topics prompt state cleared",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    true
                }
                isIconSpaceReserved = false
            })
        }
    }

    // Reset reader view edu shown state so it shows again
    private fun onResetReaderViewEduClick(preference: Preference): Boolean {
        // Removing the key, rather than writing false, brings back the getter's default, which is
        // what a first-time user would see.
        FlipboardPrefs.getPreferences().edit()
            .remove("reader_view_visited")
            .apply()
        return true
    }

    // Reset NGL edu shown state so it shows again
    private fun onResetNglEduClick(
        instance: EduResetFragment,
        preference: Preference
    ): Boolean {
        NglExperiment.setEduPromptShown(false)
        // The NGL toggle is reset to null as well as the prompt flag, so the next launch starts as
        // if the user had never made a choice.
        NglExperiment.setNglToggle(null)
        instance.view?.let {
            Snackbar.make(it, "NGL Edu state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    // Reset paywallhint state so it shows again
    private fun onResetPaywallHintClick(preference: Preference): Boolean {
        FlipboardPrefs.getPreferences().edit()
            .remove("pref_key_auto_show_paywall_indicator_hint")
            .apply()
        return true
    }

}
