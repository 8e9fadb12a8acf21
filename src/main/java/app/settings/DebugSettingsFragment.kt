package app.settings

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AppConfig
import flipboard.service.FlipboardPrefs
import flipboard.service.DfpSettings
import flipboard.service.FlintOverrides
import util.AppBundleUtils

/**
 * Debug settings fragment for ad-related experiments.
 *
 * Contains:
 * - Enable ads (only applies to flipping)
 * - General category (ad fetch toast, ad prep overrides, ad insertion range overrides, ad report copy)
 * - Flint category (base URL, ad override, order override, persistent video ad frequency cap override)
 * - GAM category (enable GAM direct request, GAM debug menu, GAM ad unit ID, pre-roll ad unit ID, FLCPM override)
 * - Amazon category (enable amazon ads test mode)
 *
 * API Usage:
 * - DfpSettings for GAM overrides
 * - FlintOverrides for Flint overrides
 */
class DebugSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences are written to the "flipboard_settings" file rather than the default shared
        // preferences. Keys shared with AdsDebugFragment, such as the GAM toggles, stay in step
        // only because both fragments use this same file name.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Enable ads toggle (only applies to flipping)
        val enableAdsPref = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }
        screen.addPreference(enableAdsPref)

        // The screen is attached before the categories are added because each category sets a
        // dependency on "pref_key_enable_ads", and androidx resolves that key through the attached
        // preference manager; if a dependency is set before the screen is attached, the dependency
        // can fail to find its target.
        preferenceScreen = screen

        // Add categories
        addGeneralCategory(context, screen)
        addFlintCategory(context, screen)
        addGamCategory(context, screen)
        addAmazonCategory(context, screen)
    }

    // GAM category (depends on enableAds)
    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        // The dependency is set after the category is added to the screen, so the lookup for
        // "pref_key_enable_ads" can find the switch. When that switch is off, this category and
        // every preference inside it are disabled.
        category.dependency = "pref_key_enable_ads"

        val gamDirectRequestPref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(gamDirectRequestPref)

        val gamMenuPref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            isSingleLineTitle = false
            setDefaultValue(false)
            // Returning true from the listener lets the new checked state be saved. The dialog
            // that follows only tells the user about the change; it does not undo it.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { changedPref: Preference, newValue: Any? ->
                    onGamDebugMenuChanged(context, changedPref, newValue)
                }
            isIconSpaceReserved = false
        }
        category.addPreference(gamMenuPref)

        val gamAdUnitPref = Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            // The summary is read once, at build time. It is refreshed only through the dialog
            // callback in onGamAdUnitClick.
            summary = getGamAdUnitSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onGamAdUnitClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(gamAdUnitPref)

        val preRollAdUnitPref = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = getPreRollAdUnitSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onPreRollAdUnitClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(preRollAdUnitPref)

        val flcpmOverridePref = Preference(context).apply {
            title = "FLCPM Override"
            summary = getFlcpmOverrideSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onFlcpmOverrideClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(flcpmOverridePref)
    }

    /**
     * newValue is compared with true rather than cast, so a null or non-Boolean value is reported
     * as "disabled". This always returns true, so the change is always saved.
     */
    private fun onGamDebugMenuChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val status = if (newValue == true) "enabled" else "disabled"
        AppRestarter.showErrorDialog(context, "GAM debug menu $status")
        return true
    }

    private fun getGamAdUnitSummary(): String {
        // A null override is shown as "(No override)" so that the summary is never blank.
        return DfpSettings.getGamAdUnit() ?: "(No override)"
    }

    /**
     * The summary is re-read only inside the dialog callback, so it changes only once the dialog
     * reports completion. The method returns true to mark the click as handled.
     */
    private fun onGamAdUnitClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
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

    // FLCPM override
    private fun getFlcpmOverrideSummary(): String {
        return DfpSettings.getFlcpmOverride() ?: "(No override)"
    }

    private fun onFlcpmOverrideClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        DfpSettings.showFlcpmDialog(context) {
            preference.summary = getFlcpmOverrideSummary()
        }
        return true
    }

    // Amazon category (depends on enableAds)
    private fun addAmazonCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        val amazonTestModePref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { changedPref: Preference, newValue: Any? ->
                    onAmazonTestModeChanged(context, changedPref, newValue)
                }
            isIconSpaceReserved = false
        }
        category.addPreference(amazonTestModePref)
    }

    private fun onAmazonTestModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val status = if (newValue == true) "enabled" else "disabled"
        AppRestarter.showErrorDialog(context, "Test mode $status")
        return true
    }

    // Flint category (depends on enableAds)
    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        // Flint base URL override
        val flintBaseUrlPref = Preference(context).apply {
            title = "Flint base URL"
            // Unlike the other overrides, this summary has no "(No override)" fallback, so
            // whatever the getter returns is shown directly.
            summary = FlintOverrides.getFlintBaseUrl()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onFlintBaseUrlClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(flintBaseUrlPref)

        val adOverridePref = Preference(context).apply {
            title = "Ad override"
            summary = getAdOverrideSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onAdOverrideClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(adOverridePref)

        val orderOverridePref = Preference(context).apply {
            title = "Order override"
            summary = getOrderOverrideSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onOrderOverrideClick(context, this, clickedPref)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(orderOverridePref)

        // Persistent Video Ad Frequency Cap Override
        val persistentVideoFrequencyCapPref = ListPreference(context).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            // SimpleSummaryProvider shows the label of the selected entry as the summary, so no
            // change listener is needed to keep the summary current.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Persistent Video Ad Frequency Cap Override")
            entries = arrayOf(
                "(No override, default: ${AppConfig.getConfig().getShowPersistentVideoTimeoutSeconds()}s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
            )
            // The stored values are strings, not ints, because ListPreference persists strings.
            // "-1" means no override, "0" disables the cap, and the other values are seconds, so
            // "300" is five minutes. Entries and entryValues line up by index and must stay the
            // same length.
            entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(persistentVideoFrequencyCapPref)
    }

    private fun getAdOverrideSummary(): String {
        return FlintOverrides.getAdOverride() ?: "(No override)"
    }

    private fun onAdOverrideClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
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

    private fun onFlintBaseUrlClick(context: Context, preference: Preference, clickedPref: Preference): Boolean {
        FlintOverrides.showFlintBaseUrlDialog(context) {
            preference.summary = FlintOverrides.getFlintBaseUrl()
            // A changed base URL is reported with a dialog because it likely needs a restart to
            // take effect. The summary is updated first so it already shows the new URL.
            AppRestarter.showErrorDialog(context, "Flint base URL changed")
        }
        return true
    }

    // General category (ad fetch toast, ad prep overrides, ad insertion range overrides, ad report copy)
    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        val adFetchToastPref = CheckBoxPreference(context).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(adFetchToastPref)

        // pref_key_ad_prep_override_flipping
        val adPrepOverrideFlipping = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Prep Override (Flipping)")
            entries = arrayOf(
                "(No override, default: ${AppConfig.getConfig().getAdPrep()})",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            // "-1" means no override, and "0" through "9" are literal ad prep values. Each index
            // here lines up with the entry at the same index.
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adPrepOverrideFlipping)

        // pref_key_ad_prep_override_ngl
        val adPrepOverrideNgl = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Prep Override (NGL)")
            entries = arrayOf(
                "(No override, default: ${AppConfig.getConfig().getAdPrepNGL()})",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adPrepOverrideNgl)

        // pref_key_ad_insertion_range_override_flipping
        val adInsertionRangeOverrideFlipping = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Insertion Range Override (Flipping)")
            entries = arrayOf(
                "(No override, default: ${
                    AppConfig.getConfig().getAdInsertionRange().coerceAtLeast(1)
                })",
                "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adInsertionRangeOverrideFlipping)

        // pref_key_ad_insertion_range_override_ngl
        val adInsertionRangeOverrideNgl = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Insertion Range Override (NGL)")
            entries = arrayOf(
                "(No override, default: ${
                    AppConfig.getConfig().getAdInsertionRangeNGL().coerceAtLeast(1)
                })",
                "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adInsertionRangeOverrideNgl)

        // "Copy the last ad report's S3 url"
        val copyAdReportPref = Preference(context).apply {
            title = "Copy the last ad report's S3 url"
            // The summary is read once, when the screen is built. A report saved after that is not
            // reflected here until the screen is rebuilt, but the click handler always re-reads
            // the URL.
            summary = AdReportStore.getLastAdReportUrl()
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clickedPref: Preference ->
                onCopyAdReportClick(context, clickedPref)
            }
        }
        category.addPreference(copyAdReportPref)
    }

    private fun onCopyAdReportClick(context: Context, preference: Preference): Boolean {
        // The URL is read again at click time instead of reusing the summary, so the copy reflects
        // the latest stored value. If nothing has been stored, it is an empty string.
        val url = AdReportStore.getLastAdReportUrl()
        AppBundleUtils.copyToClipboard(context, url)
        Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
        return true
    }

    // Stores the S3 url of the last ad report
    companion object AdReportStore {
        fun getLastAdReportUrl(): String {
            // An empty string is returned when nothing is stored, so callers always get a non-null
            // String.
            return FlipboardPrefs.getPreferences().getString("last_ad_report_url", "") ?: ""
        }

        fun setLastAdReportUrl(value: String) {
            // apply() writes the value asynchronously. A read made right after this call through
            // the same preferences instance still sees the new value.
            FlipboardPrefs.getPreferences().edit().putString("last_ad_report_url", value).apply()
        }
    }
}
