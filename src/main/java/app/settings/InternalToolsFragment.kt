/*
 * Builds a developer-only settings screen in code, grouping preferences into Server, Localization,
 * General, Feeds, Consent and GDPR Consent categories, each added by its own add helper. Keyed
 * preferences persist to the shared preferences file named in onCreatePreferences. Unkeyed
 * preferences act as buttons whose click handlers open dialogs, pickers or activities. Changes
 * that only apply on a fresh start lead to a restart prompt through AppRestarter. The issue
 * attachment viewer fetches data off the main thread in coroutines tied to a fragment-owned Job,
 * which onDestroy cancels.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import consent.CcpaConsent
import consent.GdprConsent
import consent.LocaleOverrides

import app.res.R

import dialogs.ProgressDialog

import flipboard.activities.DebugLayoutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.ForcedSectionTemplate
import flipboard.gui.section.SectionLinkOpener
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fragment from which useful tools or misc. developer settings can be accessed.
 */
class InternalToolsFragment : PreferenceFragmentCompat() {
    // Create a new parent Job and Coroutine scope
    private val job = Job()
    /**
     * Main is the default dispatcher for coroutines started here. Launches that pass
     * Dispatchers.IO still become children of job, so cancelling job in onDestroy stops them too.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any keyed preference is attached, so values written by the lists, checkboxes
        // and switches land in this named file instead of the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Categories appear in the order they are added here, with Server first and GDPR Consent
        // last.
        addServerSettings(context, preferenceScreen)
        addLocalizationSettings(context, preferenceScreen)
        addGeneralSettings(context, preferenceScreen)
        addFeedsSettings(context, preferenceScreen)
        addConsentSettings(context, preferenceScreen)
        addGdprConsentSettings(context, preferenceScreen)

        // The screen is built in memory and only becomes visible once it is handed to the fragment
        // here.
        setPreferenceScreen(preferenceScreen)
    }

    override fun onDestroy() {
        // Cancel the Job and its running coroutines
        job.cancel()
        super.onDestroy()
    }

    /**
     * Mirrors addConsentSettings but uses GDPR-specific keys, enum and clear action, so the two
     * overrides are stored and changed independently.
     */
    private fun addGdprConsentSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("GDPR Consent")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        //Toggle for enabling / disabling GDPR consent behaviors
        val enableOverride = ListPreference(context).apply {
            setKey("pref_key_override_enable_gdpr_consent")
            setTitle("Override enable GDPR consent")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override enable GDPR consent")
            setEntries(
                GdprConsent.GdprOverride.values()
                    .map { it.displayName }
                    .toTypedArray()
            )
            // Stored values are enum ordinals as strings, so the entry at position i saves "i".
            // Reordering or inserting GdprOverride constants would change what an already saved
            // value means.
            setEntryValues(GdprConsent.GdprOverride.values().map { it.ordinal.toString() }.toTypedArray())
            // Until the user picks an entry, the list reads as NO_OVERRIDE, and the summary
            // provider shows that entry's display name.
            setDefaultValue(GdprConsent.GdprOverride.NO_OVERRIDE.ordinal.toString())
            setIconSpaceReserved(false)
        }
        category.addPreference(enableOverride)

        val useStagingEnvironment = CheckBoxPreference(context).apply {
            setKey("pref_key_use_gdpr_staging_environment")
            setTitle("Use Staging Environment")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        category.addPreference(useStagingEnvironment)

        val clearConsentData = Preference(context).apply {
            setTitle("Clear all GDPR consent data")
            // The preference has no key, so nothing is persisted and it works purely as a button.
            setOnPreferenceClickListener { preference ->
                clearGdprConsent(context, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(clearConsentData)

    }

    /**
     * Clears GDPR consent storage first and then shows the restart prompt. Returning true tells
     * the preference framework the click was handled.
     */
    private fun clearGdprConsent(
        context: Context,
        preference: Preference?
    ): Boolean {
        GdprConsent.clearGdprPrefs(context)

        // Prompt to restart the activity
        AppRestarter.showErrorDialog(
            context,
            "Consent data cleared"
        )

        return true
    }

    private fun addConsentSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Consent")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        //Toggle for enabling / disabling CCPA behaviors
        val enableOverride = ListPreference(context).apply {
            setKey("pref_key_override_enable_ccpa_consent")
            setTitle("Override enable CCPA consent")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override enable CCPA consent")
            setEntries(
                CcpaConsent.CcpaOverride.values()
                    .map { it.displayName }
                    .toTypedArray()
            )
            // As with the GDPR list, saved values are CcpaOverride ordinals, so that enum's
            // constant order must stay stable for saved choices to keep their meaning.
            setEntryValues(CcpaConsent.CcpaOverride.values().map { it.ordinal.toString() }.toTypedArray())
            setDefaultValue(CcpaConsent.CcpaOverride.NO_OVERRIDE.ordinal.toString())
            setIconSpaceReserved(false)
        }
        category.addPreference(enableOverride)

        val useStagingEnvironment = CheckBoxPreference(context).apply {
            setKey("pref_key_use_consent_staging_environment")
            setTitle("Use Staging Environment")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        category.addPreference(useStagingEnvironment)

        val clearConsentData = Preference(context).apply {
            setTitle("Clear all consent data")
            setOnPreferenceClickListener { preference ->
                clearConsentData(context, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(clearConsentData)
    }

    private fun clearConsentData(
        context: Context,
        preference: Preference?
    ): Boolean {
        // Clears only what CcpaConsent.clearConsentPrefs covers; GDPR data has its own clear
        // action in the GDPR category.
        CcpaConsent.clearConsentPrefs(context)

        // Prompt to restart the activity
        AppRestarter.showErrorDialog(
            context,
            "Consent data cleared"
        )

        return true
    }

    private fun addLocalizationSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Localization")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val localeOverride = Preference(context).apply {
            setTitle("Locale Override")
            // Computed once when the screen is built; onLocaleOverrideClicked refreshes it after
            // the dialog reports a result.
            setSummary(buildLocaleSummary())
            // this is the locale preference itself, passed so the handler can update its summary.
            // The listener's own argument goes in as clickedPreferenceRef and is not used.
            setOnPreferenceClickListener { preference ->
                onLocaleOverrideClicked(context, this, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(localeOverride)
    }

    /**
     * Returns a summary string describing the current locale override state.
     */
    private fun buildLocaleSummary(): String {
        val locale = LocaleOverrides
        // An override name wins when present. Otherwise the system locale is shown with a suffix;
        // for example, no override on an English (United States) device gives "English (United
        // States) (following system locale)".
        return locale.getOverrideDisplayName()
            ?: "${locale.getSystemDisplayName()} (following system locale)"
    }

    private fun onLocaleOverrideClicked(
        context: Context,
        preference: Preference,
        clickedPreferenceRef: Preference
    ): Boolean {
        // Captured before the dialog opens, so the callback can tell a real change from re-picking
        // the same locale.
        val previousLocale = LocaleOverrides.getCurrentLocale()

        // Show the dialog. On result, update the summary.
        // If the locale has changed, show restart dialog
        LocaleOverrides.showLocaleDialog(context) {
            // Update the summary to reflect selected locale
            preference.setSummary(buildLocaleSummary())
            // Only a changed locale prompts a restart; the summary above is refreshed either way.
            if (LocaleOverrides.getCurrentLocale() != previousLocale) {
                AppRestarter.showErrorDialog(
                    context,
                    "Locale changed"
                )
            }
        }

        return true
    }

    private fun addServerSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Server")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val flapBaseUrl = Preference(context).apply {
            setTitle("Flap base URL")
            // Shows the base URL as it is at build time; onFlapUrlClicked rewrites it after each
            // dialog result.
            setSummary(FlapEnvironment.getBaseUrl())
            setOnPreferenceClickListener { preference ->
                onFlapUrlClicked(context, this, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(flapBaseUrl)

        val requestsTracing = SwitchPreferenceCompat(context).apply {
            // The companion's isServerTracingEnabled reads this same key with the same false
            // default.
            setKey(FORCE_ENABLE_SERVER_TRACING_KEY)
            setTitle("Force enable server tracing")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        category.addPreference(requestsTracing)

        val requestLogs = Preference(context).apply {
            setTitle("Request Logs")
            setOnPreferenceClickListener { preference ->
                onRequestLogsClicked(context, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(requestLogs)
    }

    private fun onFlapUrlClicked(
        context: Context,
        preference: Preference,
        clickedPreferenceRef: Preference
    ): Boolean {
        // Unlike the locale handler, this makes no before-and-after comparison. Every callback
        // from the dialog updates the summary and shows the restart prompt.
        FlapEnvironment.showBaseUrlDialog(context) {
            // Update the summary to reflect selected Flap URL
            preference.setSummary(FlapEnvironment.getBaseUrl())

            // Prompt to restart the activity
            AppRestarter.showErrorDialog(
                context,
                "Flap base URL changed"
            )
        }

        return true
    }

    private fun onRequestLogsClicked(
        context: Context,
        clickedPreferenceRef: Preference?
    ): Boolean {
        // Opens request logs in the generic fragment host, passing the title, a numeric argument
        // and a "settings" tag as given.
        startActivity(
            GenericFragmentActivity.createIntent(
                context,
                "Request Logs",
                3,
                "settings"
            )
        )
        return true
    }

    private fun addGeneralSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("General")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val appModeOverride = ListPreference(context).apply {
            setKey("pref_app_mode_override")
            setTitle("Application Mode Override")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Application Mode Override")
            val displayOptions = arrayOf("(Auto-detect)", "Phone", "Tablet")
            setEntries(displayOptions)
            // Entries double as values, so the stored string is the visible label, such as
            // "Tablet", not an index.
            setEntryValues(displayOptions)
            setDefaultValue("(Auto-detect)")
            // Compares the pick against what FlipboardPrefs currently holds for this key. With
            // nothing there, getString yields null, so any pick, even "(Auto-detect)", shows the
            // prompt. For example, a held value of "Phone" prompts when "Tablet" is picked but not
            // when "Phone" is picked again. Returning true lets the change be saved.
            setOnPreferenceChangeListener { preference, newValue ->
                if (newValue != FlipboardPrefs.getPreferences().getString("pref_app_mode_override", null)) {
                    AppRestarter.showErrorDialog(
                        context,
                        "Application Mode Changed"
                    )
                }
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(appModeOverride)

        val testCrash = Preference(context).apply {
            setTitle("Test crash")
            setSummary("Throws an exception, crashing the app")
            // The exception is not caught anywhere in the click path, so it reaches the thread's
            // uncaught handler and ends the process, which is what this entry is for.
            setOnPreferenceClickListener { preference ->
                throw RuntimeException("Test crash")
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(testCrash)

        val showLocalTopicsSwitch = SwitchPreferenceCompat(context).apply {
            setKey("pref_key_should_show_location_dialog")
            setTitle("Show local topics dialog")
            setSummary("on cold app launch")
            // Prompts on every toggle in either direction without comparing old and new values;
            // returning true keeps the change.
            setOnPreferenceChangeListener { preference, newValue ->
                AppRestarter.showErrorDialog(
                    context,
                    "Should show local topics dialog changed"
                )
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(showLocalTopicsSwitch)

        // Read by FlipboardManager.isVolumeShortcutEnabled: volume down twice opens the bug report.
        category.addPreference(SwitchPreferenceCompat(context).apply {
            setKey("pref_key_volume_shortcut_report_bug")
            setTitle("Report a bug with volume down twice")
            setIconSpaceReserved(false)
        })

        category.addPreference(
            Preference(context).apply {
                setTitle("Dialog Viewer")

                // There is no click listener; opening the named fragment is left to the
                // fragment-start handling that PreferenceFragmentCompat offers its host.
                setFragment(DialogTestSettingsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
        )

        category.addPreference(
            Preference(context).apply {
                setTitle("Jira Selected Section attachment viewer")

                setOnPreferenceClickListener {
                    showJiraDialog(context, this)
                }
                setIconSpaceReserved(false)
            }
        )
    }

    private fun showJiraDialog(
        context: Context,
        clickedPreferenceRef: Preference?
    ): Boolean {
        // Pre-fills the last number typed, which openJiraSection saves; it is empty on first use.
        val lastTyped = FlipboardPrefs.getPreferences().getString("pref_default_jira_number", "")
        val editView = View.inflate(context, R.layout.edit_text_dialog, null)
        val input = editView.findViewById<EditText>(R.id.edit_text)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(lastTyped)

        // Both action buttons trim the input and call openJiraSection, differing only in the
        // inHomeCarousel flag, and an empty input is passed on unchanged. Cancel has no listener,
        // so it only closes the dialog.
        val dialog = MaterialAlertDialogBuilder(context).setTitle("Enter Jira number").setView(editView)
            .setPositiveButton("Open") { _, _ ->
                val jiraNumber = input.text.toString().trim()
                openJiraSection(jiraNumber, inHomeCarousel = false)
            }
            .setNeutralButton("Open in HomeCarousel") { _, _ ->
                val jiraNumber = input.text.toString().trim()
                openJiraSection(jiraNumber, inHomeCarousel = true)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Set before show, so the window opens with the soft keyboard already requested.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialog.show()
        // Show keyboard
        input.requestFocus()
        return true
    }

    private fun addFeedsSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Feeds")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val forceSectionTemplate = Preference(context).apply {
            setTitle("Force section template (temporarily)")
            // The summary reflects the forced template only at build time; the picker callback in
            // onForceSectionTemplateClicked updates it afterwards.
            val selectedTemplate = ForcedSectionTemplate.getForcedTemplate()?.name ?: "(Not forced)"
            setSummary(selectedTemplate)
            setOnPreferenceClickListener { preference ->
                onForceSectionTemplateClicked(context, this, preference)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(forceSectionTemplate)

        Preference(context).apply {
            setTitle(R.string.debug_layout_templates)
            // With an intent and no click listener, the preference launches DebugLayoutActivity
            // when tapped.
            intent = android.content.Intent(context, DebugLayoutActivity::class.java)
            setIconSpaceReserved(false)
        }.let(category::addPreference)
    }

    private fun onForceSectionTemplateClicked(
        context: Context,
        preference: Preference,
        clickedPreferenceRef: Preference
    ): Boolean {
        // The picker hands back the text that becomes the new summary.
        ForcedSectionTemplate.showTemplatePicker(context) {
            preference.setSummary(it)
        }
        return true
    }

    /**
     * Shows a progress dialog, saves the number for next time, and then fetches the issue on the
     * IO dispatcher inside scope, so onDestroy can cancel the work.
     */
    private fun openJiraSection(jiraNumberInput: String, inHomeCarousel: Boolean) {
        val dialog = ProgressDialog(requireActivity(), "Just wait ⏳")
        dialog.show()
        val editor = FlipboardPrefs.getPreferences().edit()
        editor.putString("pref_default_jira_number", jiraNumberInput)
        // Saved before the request, so the number is remembered even if the lookup fails; apply
        // writes asynchronously.
        editor.apply()

        scope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                val result = FlipboardManager.instance.flapClient.jira().getIssue(jiraNumberInput)
                // Takes the first attachment whose filename is exactly "selectedSection.json". A
                // missing attachment list or no match gives null.
                val selectedSectionJsonUrl = result.fields.attachments?.firstOrNull { it.filename == "selectedSection.json" }?.jsonUrl
                if (selectedSectionJsonUrl != null) {
                    // The progress dialog is passed on so it can be dismissed after the section
                    // opens or its fetch fails.
                    tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl, jiraNumberInput, dialog, inHomeCarousel)
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    dialog.dismiss()
                }
            }.onFailure {
                // Any exception from the issue request ends here: its message, which may be null,
                // is shown as a toast and the progress dialog is dismissed.
                showToastOnMainThread(it.message)
                dialog.dismiss()
            }
        }
    }

    /**
     * Callers run on IO, so this switches to the main dispatcher for the toast and suspends until
     * that block finishes.
     */
    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl: String, jiraNumberInput: String, dialog: Dialog, inHomeCarousel: Boolean) {
        runCatching {
            val response = FlipboardManager.instance.flapClient.jira().getSelectedSection(selectedSectionJsonUrl)
            // The synthetic section id ends in "debug_section_" plus the issue number, so input
            // 1234 gives an id ending in debug_section_1234. A missing title falls back to a fixed
            // placeholder text.
            val sectionLink = SectionLinkOpener.fromSyntheticSection(
                "flipboard/synthetic/debug_section_" + jiraNumberInput,
                response.tocSection.feedType,
                response.tocSection.title ?: "This section didn't have a title",
                response.sidebar,
                response.items
            )
            val activity = requireContext()
            // The button chosen in the dialog reaches the opened screen as the
            // "mock_home_carousel" boolean extra.
            sectionLink.open(activity, "internalToolsFragment") {
                it.putExtra("mock_home_carousel", inHomeCarousel)
            }
            dialog.dismiss()
        }.onFailure {
            // A failure in fetching or opening the section is handled here rather than in
            // openJiraSection, with the same toast-and-dismiss outcome.
            showToastOnMainThread(it.message)
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Lets other code check the forced tracing switch without this fragment being shown,
         * returning false when the key was never set.
         */
        fun isServerTracingEnabled()
                = FlipboardPrefs.getPreferences().getBoolean(FORCE_ENABLE_SERVER_TRACING_KEY, false)

        private const val FORCE_ENABLE_SERVER_TRACING_KEY = "force_enable_server_tracing"
    }

}
