/*
 * Shows every edition from EditionManager as a radio choice, with a synthetic "use system default"
 * entry placed first. The selected row starts as the first edition flagged currentEdition, or as
 * the default entry when no edition is flagged. Clicking a different row moves that flag and
 * pushes the new language, locale and edition into EditionManager. It then requests edition
 * updates and tells the user object that the edition changed. A click on the row that is already
 * checked only returns true.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import app.res.AppStrings
import flipboard.service.getInstance
import flipboard.service.getUser

class EditionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // This entry exists only in this list; choosing it passes "use_system_default" to both
        // setLanguage and setLocale.
        val defaultEdition = ConfigEdition().apply {
            displayName = context.getString(AppStrings.edition_use_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }

        var editions = EditionManager.getEditions().toMutableList()
        // Inserting at index 0 puts the default entry on the top row.
        editions.add(0, defaultEdition)

        var currentEdition = ((editions.firstOrNull { it.currentEdition }) ?: defaultEdition)
        var currentCheckedPreference: CheckBoxPreference? = null

        for (edition in editions) {
            val radioButton = RadioButtonPreference(context)
            radioButton.setTitle(edition.displayName)
            radioButton.setChecked(edition == currentEdition)
            radioButton.setIconSpaceReserved(false)
            if (radioButton.isChecked) {
                currentCheckedPreference = radioButton
            }
            radioButton.setOnPreferenceClickListener {
                if (currentCheckedPreference != radioButton) {
                    currentCheckedPreference?.setChecked(false)
                    currentCheckedPreference = radioButton
                    // The flag is cleared on the old edition before being set on the new one, so
                    // it moves rather than being duplicated.
                    currentEdition.currentEdition = false
                    currentEdition = edition
                    edition.currentEdition = true
                    EditionManager.setLanguage(edition.language)
                    EditionManager.setLocale(currentEdition.locale)
                    EditionManager.setCurrentEdition(currentEdition)

                    // Errors from the update stream go to ErrorHandler, and the subscription is
                    // not kept.
                    EditionManager.getEditionUpdates().subscribe(ErrorHandler())
                    FlipboardManager.Companion.getInstance().getUser().onEditionChanged()
                }
                true
            }
            preferenceScreen.addPreference(radioButton)
        }

        // Brings the checked row into view, which matters when the edition list is long.
        currentCheckedPreference?.let {scrollToPreference(it)}
        setPreferenceScreen(preferenceScreen)
    }
}
