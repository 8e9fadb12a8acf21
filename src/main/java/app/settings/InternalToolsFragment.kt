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

import ads.setTitleText

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.consent.CcpaConsent
import app.consent.GdprConsent
import consent.LocaleOverrides

import app.res.R

import ui.ProgressDialog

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
     * Coroutines launched from this scope are children of job, so the job.cancel() in q2 stops any
     * pending lookup.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created, so keyed preferences on this screen read and write
        // the "flipboard_settings" file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        addServerSettings(context, preferenceScreen)
        addLocalizationSettings(context, preferenceScreen)
        addGeneralSettings(context, preferenceScreen)
        addFeedsSettings(context, preferenceScreen)
        addConsentSettings(context, preferenceScreen)
        addGdprConsentSettings(context, preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    override fun q2() {
        // Cancel the Job and its running coroutines
        job.cancel()
        super.q2()
    }

    private fun addGdprConsentSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.Q0("GDPR Consent")
        category.C0(false)
        preferenceScreen.X0(category)

        //Toggle for enabling / disabling GDPR consent behaviors
        val enableOverride = ListPreference(context).apply {
            E0("pref_key_override_enable_gdpr_consent")
            Q0("Override enable GDPR consent")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override enable GDPR consent")
            l1(
                GdprConsent.GdprOverride.values()
                    .map { it.displayName }
                    .toTypedArray()
            )
            // Entry values are enum ordinals as strings, stored in the same order as the display
            // names so each index pairs up. Reordering or inserting enum constants changes what an
            // already-stored value means.
            m1(GdprConsent.GdprOverride.values().map { it.ordinal.toString() }.toTypedArray())
            v0(GdprConsent.GdprOverride.NO_OVERRIDE.ordinal.toString())
            C0(false)
        }
        category.X0(enableOverride)

        val useStagingEnvironment = CheckBoxPreference(context).apply {
            E0("pref_key_use_gdpr_staging_environment")
            Q0("Use Staging Environment")
            v0(false)
            C0(false)
        }
        category.X0(useStagingEnvironment)

        val clearConsentData = Preference(context).apply {
            Q0("Clear all GDPR consent data")
            I0 { preference ->
                clearGdprConsent(context, preference)
            }
            C0(false)
        }
        category.X0(clearConsentData)

    }

    private fun clearGdprConsent(
        context: Context,
        preference: Preference?
    ): Boolean {
        // Stored GDPR choices are cleared first. The prompt follows, since consent state already
        // loaded elsewhere may only pick up the change after a restart.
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
        category.Q0("Consent")
        category.C0(false)
        preferenceScreen.X0(category)

        //Toggle for enabling / disabling CCPA behaviors
        val enableOverride = ListPreference(context).apply {
            E0("pref_key_override_enable_ccpa_consent")
            Q0("Override enable CCPA consent")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Override enable CCPA consent")
            l1(
                CcpaConsent.CcpaOverride.values()
                    .map { it.displayName }
                    .toTypedArray()
            )
            // Same ordinal scheme as the GDPR list: the stored string is a CcpaOverride ordinal,
            // so the enum's constant order must stay stable.
            m1(CcpaConsent.CcpaOverride.values().map { it.ordinal.toString() }.toTypedArray())
            v0(CcpaConsent.CcpaOverride.NO_OVERRIDE.ordinal.toString())
            C0(false)
        }
        category.X0(enableOverride)

        val useStagingEnvironment = CheckBoxPreference(context).apply {
            E0("pref_key_use_consent_staging_environment")
            Q0("Use Staging Environment")
            v0(false)
            C0(false)
        }
        category.X0(useStagingEnvironment)

        val clearConsentData = Preference(context).apply {
            Q0("Clear all consent data")
            I0 { preference ->
                clearConsentData(context, preference)
            }
            C0(false)
        }
        category.X0(clearConsentData)
    }

    private fun clearConsentData(
        context: Context,
        preference: Preference?
    ): Boolean {
        // Clears the stored CCPA consent data, then prompts for a restart, mirroring
        // clearGdprConsent.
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
        category.Q0("Localization")
        category.C0(false)
        preferenceScreen.X0(category)

        val localeOverride = Preference(context).apply {
            Q0("Locale Override")
            N0(buildLocaleSummary())
            I0 { preference ->
                onLocaleOverrideClicked(context, this, preference)
            }
            C0(false)
        }
        category.X0(localeOverride)
    }

    /**
     * Returns a summary string describing the current locale override state.
     */
    private fun buildLocaleSummary(): String {
        // Falls back to the system locale's name with a suffix, giving "<system name> (following
        // system locale)" when no override is set.
        val locale = LocaleOverrides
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
            preference.N0(buildLocaleSummary())
            // A restart is only suggested when the locale actually differs. Re-selecting the
            // current one just refreshes the summary.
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
        category.Q0("Server")
        category.C0(false)
        preferenceScreen.X0(category)

        val flapBaseUrl = Preference(context).apply {
            Q0("Flap base URL")
            N0(FlapEnvironment.getBaseUrl())
            I0 { preference ->
                onFlapUrlClicked(context, this, preference)
            }
            C0(false)
        }
        category.X0(flapBaseUrl)

        val requestsTracing = SwitchPreferenceCompat(context).apply {
            E0(FORCE_ENABLE_SERVER_TRACING_KEY)
            Q0("Force enable server tracing")
            v0(false)
            C0(false)
        }
        category.X0(requestsTracing)

        val requestLogs = Preference(context).apply {
            Q0("Request Logs")
            I0 { preference ->
                onRequestLogsClicked(context, preference)
            }
            C0(false)
        }
        category.X0(requestLogs)
    }

    private fun onFlapUrlClicked(
        context: Context,
        preference: Preference,
        clickedPreferenceRef: Preference
    ): Boolean {
        // Unlike the locale dialog, the restart prompt here shows on every callback, even if the
        // URL is unchanged.
        FlapEnvironment.showBaseUrlDialog(context) {
            // Update the summary to reflect selected Flap URL
            preference.N0(FlapEnvironment.getBaseUrl())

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
        K3(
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
        category.Q0("General")
        category.C0(false)
        preferenceScreen.X0(category)

        val appModeOverride = ListPreference(context).apply {
            E0("pref_app_mode_override")
            Q0("Application Mode Override")
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            e1("Application Mode Override")
            // The display text doubles as the stored value, so saved values are "(Auto-detect)",
            // "Phone" or "Tablet". Renaming an option breaks earlier saved choices.
            val displayOptions = arrayOf("(Auto-detect)", "Phone", "Tablet")
            l1(displayOptions)
            m1(displayOptions)
            v0("(Auto-detect)")
            H0 { preference, newValue ->
                if (newValue != FlipboardPrefs.getSharedPrefs().getString("pref_app_mode_override", null)) {
                    AppRestarter.showErrorDialog(
                        context,
                        "Application Mode Changed"
                    )
                }
                true
            }
            C0(false)
        }
        category.X0(appModeOverride)

        val testCrash = Preference(context).apply {
            Q0("Test crash")
            N0("Throws an exception, crashing the app")
            // This throws on purpose and is never caught, which makes it a real crash for testing
            // crash reporting.
            I0 { preference ->
                throw RuntimeException("Test crash")
            }
            C0(false)
        }
        category.X0(testCrash)

        val showLocalTopicsSwitch = SwitchPreferenceCompat(context).apply {
            E0("pref_key_should_show_location_dialog")
            Q0("Show local topics dialog")
            N0("on cold app launch")
            // The restart prompt appears on every toggle, in either direction.
            H0 { preference, newValue ->
                AppRestarter.showErrorDialog(
                    context,
                    "Should show local topics dialog changed"
                )
                true
            }
            C0(false)
        }
        category.X0(showLocalTopicsSwitch)

        category.X0(
            Preference(context).apply {
                Q0("Dialog Viewer")

                z0(DialogTestSettingsFragment::class.java.name)
                C0(false)
            }
        )

        category.X0(
            Preference(context).apply {
                Q0("Jira Selected Section attachment viewer")

                I0 {
                    showJiraDialog(context, this)
                }
                C0(false)
            }
        )
    }

    private fun showJiraDialog(
        context: Context,
        clickedPreferenceRef: Preference?
    ): Boolean {
        // Defaults to an empty string, so the first open shows an empty field rather than null
        // text.
        val lastTyped = FlipboardPrefs.getSharedPrefs().getString("pref_default_jira_number", "")
        val editView = View.inflate(context, R.layout.edit_text_dialog, null)
        val input = editView.findViewById<EditText>(R.id.edit_text)
        // Restricts input to digits, so only the numeric part of an issue key can be typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(lastTyped)

        val dialog = MaterialAlertDialogBuilder(context).setTitleText("Enter Jira number").setView(editView)
            .o("Open") { _, _ ->
                val jiraNumber = input.text.toString().trim()
                openJiraSection(jiraNumber, inHomeCarousel = false)
            }
            .I("Open in HomeCarousel") { _, _ ->
                val jiraNumber = input.text.toString().trim()
                openJiraSection(jiraNumber, inHomeCarousel = true)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Set before show() so the keyboard comes up together with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialog.show()
        // Show keyboard
        input.requestFocus()
        return true
    }

    private fun addFeedsSettings(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.Q0("Feeds")
        category.C0(false)
        preferenceScreen.X0(category)

        val forceSectionTemplate = Preference(context).apply {
            Q0("Force section template (temporarily)")
            // Read once when the screen is built. Afterwards the picker callback keeps the summary
            // current.
            val selectedTemplate = ForcedSectionTemplate.getForcedTemplate()?.name ?: "(Not forced)"
            N0(selectedTemplate)
            I0 { preference ->
                onForceSectionTemplateClicked(context, this, preference)
            }
            C0(false)
        }
        category.X0(forceSectionTemplate)
    }

    private fun onForceSectionTemplateClicked(
        context: Context,
        preference: Preference,
        clickedPreferenceRef: Preference
    ): Boolean {
        ForcedSectionTemplate.showTemplatePicker(context) {
            preference.N0(it)
        }
        return true
    }

    private fun openJiraSection(jiraNumberInput: String, inHomeCarousel: Boolean) {
        // Every path below dismisses this dialog: after the section opens, when the attachment is
        // missing, and on any failure.
        val dialog = ProgressDialog(W0(), "Just wait ⏳")
        dialog.show()
        // The number is saved before the lookup starts, so it is prefilled next time even if the
        // request fails.
        val editor = FlipboardPrefs.getSharedPrefs().edit()
        editor.putString("pref_default_jira_number", jiraNumberInput)
        editor.apply()

        // Network calls run on the IO dispatcher inside the fragment's scope, so cancelling the
        // job stops them. Toasts hop back to Main through showToastOnMainThread.
        scope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                val result = FlipboardManager.getInstance().getApiClients().getJiraClient().getIssue(jiraNumberInput)
                // Takes the first attachment named exactly "selectedSection.json". A null
                // attachment list is treated the same as no match.
                val selectedSectionJsonUrl = result.fields.attachments?.firstOrNull { it.filename == "selectedSection.json" }?.jsonUrl
                if (selectedSectionJsonUrl != null) {
                    // This call catches its own failures and dismisses the dialog, so nothing
                    // escapes to the outer onFailure.
                    tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl, jiraNumberInput, dialog, inHomeCarousel)
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    dialog.dismiss()
                }
            }.onFailure {
                showToastOnMainThread(it.message)
                dialog.dismiss()
            }
        }
    }

    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(c1(), message, Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl: String, jiraNumberInput: String, dialog: Dialog, inHomeCarousel: Boolean) {
        runCatching {
            val response = FlipboardManager.getInstance().getApiClients().getJiraClient().getSelectedSection(selectedSectionJsonUrl)
            // The synthetic id embeds the typed number, so "1234" gives
            // "flipboard/synthetic/debug_section_1234". A section without a title gets placeholder
            // text.
            val sectionLink = SectionLinkOpener.fromSyntheticSection(
                "flipboard/synthetic/debug_section_" + jiraNumberInput,
                response.tocSection.feedType,
                response.tocSection.title ?: "This section didn't have a title",
                response.sidebar,
                response.items
            )
            val activity = requireContext()
            sectionLink.open(activity, "internalToolsFragment") {
                // Carries which dialog button was used, so the same lookup serves both the "Open"
                // and "Open in HomeCarousel" paths.
                putExtra("mock_home_carousel", inHomeCarousel)
            }
            dialog.dismiss()
        }.onFailure {
            showToastOnMainThread(it.message)
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Reads with a default of false, so tracing stays off until the switch has been stored at
         * least once.
         */
        fun isServerTracingEnabled()
                = FlipboardPrefs.getSharedPrefs().getBoolean(FORCE_ENABLE_SERVER_TRACING_KEY, false)

        /**
         * The switch and isServerTracingEnabled share this key. Renaming it would orphan values
         * already saved under the old key.
         */
        private const val FORCE_ENABLE_SERVER_TRACING_KEY = "force_enable_server_tracing"
    }

}
