/*
 * Builds, entirely in code, a debug screen for ad overrides with two categories: Flint and GAM.
 * onCreatePreferences binds storage to the "flipboard_settings" file, creates an empty screen,
 * lets the two add*Category helpers fill it, then installs it. The two GAM checkboxes persist by
 * key. The four override rows hold no key and only display a value read from DfpSettings or
 * FlintOverrides. Clicking one of those rows opens a dialog owned by that object, and the dialog's
 * callback re-reads the value into the row's summary.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.DfpSettings
import flipboard.service.FlintOverrides

/**
 * Debug settings fragment for inspecting and debugging ads.
 *
 * Contains:
 * - Flint overrides (ad override, order override)
 * - GAM (Google Ad Manager) settings (direct request, debug menu toggle, GAM ad unit ID, pre-roll ad unit ID)
 *
 * API Usage:
 * - DfpSettings for ad unit ID overrides
 * - FlintOverrides for ad and order overrides
 */
class AdsDebugFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must run before any keyed preference is attached, because the manager resolves its
        // SharedPreferences from this name. The GAM checkboxes then read and write their keys in
        // that file, and setDefaultValue only takes effect for a key that has no stored value yet.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Add Flint category
        addFlintCategory(context, screen)

        // Add GAM category
        addGamCategory(context, screen)

        preferenceScreen = screen
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        // The category joins the screen before its children, so each child added below attaches
        // through the screen's preference manager and picks up its persisted value.
        screen.addPreference(category)

        // GAM direct request toggle
        val gamDirectRequestPref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(gamDirectRequestPref)

        // GAM debug menu toggle
        val gamMenuPref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            isSingleLineTitle = false
            setDefaultValue(false)
            // onGamDebugMenuChanged always returns true, so every toggle is accepted and stored;
            // the listener only adds a dialog announcing the new state.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { changedPref: Preference, newValue: Any? ->
                    onGamDebugMenuChanged(context, changedPref, newValue)
                }
            isIconSpaceReserved = false
        }
        category.addPreference(gamMenuPref)

        // GAM ad unit ID override
        val gamAdUnitPref = Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            summary = getGamAdUnitSummary()
            // Inside apply, this is the preference being built, so the handler receives the same
            // row twice: once as the target whose summary is refreshed, and once as the clicked
            // preference.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onGamAdUnitClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(gamAdUnitPref)

        // Pre-roll ad unit ID override
        val preRollAdUnitPref = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = getPreRollAdUnitSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onPreRollAdUnitClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(preRollAdUnitPref)
    }

    /**
     * newValue arrives as the checkbox's Boolean; any value other than true, including null, is
     * reported as disabled. Returning true lets the framework persist the change.
     */
    private fun onGamDebugMenuChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val status = if (newValue == true) "enabled" else "disabled"
        AppRestarter.showErrorDialog(context, "GAM debug menu $status")
        return true
    }

    /**
     * A null from DfpSettings is shown as "(No override)"; otherwise the stored ad unit ID is
     * shown as is.
     */
    private fun getGamAdUnitSummary(): String {
        return DfpSettings.getGamAdUnit() ?: "(No override)"
    }

    private fun onGamAdUnitClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        // The summary is re-read only inside the callback passed to the dialog, so the row changes
        // only when DfpSettings invokes it. Returning true marks the click as handled.
        DfpSettings.showGamAdUnitDialog(context) {
            preference.summary = getGamAdUnitSummary()
        }
        return true
    }

    private fun getPreRollAdUnitSummary(): String {
        return DfpSettings.getPreRollAdUnit() ?: "(No override)"
    }

    private fun onPreRollAdUnitClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        DfpSettings.showPreRollDialog(context) {
            preference.summary = getPreRollAdUnitSummary()
        }
        return true
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // Ad override
        val adOverridePref = Preference(context).apply {
            title = "Ad override"
            summary = getAdOverrideSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onAdOverrideClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(adOverridePref)

        // Order override
        val orderOverridePref = Preference(context).apply {
            title = "Order override"
            summary = getOrderOverrideSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onOrderOverrideClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(orderOverridePref)
    }

    /**
     * Uses the same null-to-"(No override)" rule as the GAM summaries, applied to the
     * FlintOverrides ad override.
     */
    private fun getAdOverrideSummary(): String {
        return FlintOverrides.getAdOverride() ?: "(No override)"
    }

    private fun onAdOverrideClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        // As with the GAM rows, the summary refresh waits for FlintOverrides to call back from its
        // dialog.
        FlintOverrides.showAdOverrideDialog(context) {
            preference.summary = getAdOverrideSummary()
        }
        return true
    }

    private fun getOrderOverrideSummary(): String {
        return FlintOverrides.getOrderOverride() ?: "(No override)"
    }

    private fun onOrderOverrideClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        FlintOverrides.showOrderOverrideDialog(context) {
            preference.summary = getOrderOverrideSummary()
        }
        return true
    }
}
