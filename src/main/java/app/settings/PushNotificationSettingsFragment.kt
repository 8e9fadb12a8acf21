/*
 * Shows push notification switches grouped into content and social categories. Their on/off state
 * lives in a map fetched from the current user when the fragment is constructed. The grouping
 * comes from the app config: a null config leaves the screen empty, and a missing or empty group
 * adds no category. Each toggle writes into the map, marks the fragment as changed and submits a
 * subscribe or unsubscribe usage event. The map is saved back to the user in onDestroy only if a
 * toggle happened, and opening the screen submits an enter event for notification settings.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale
import app.res.AppStrings
import flipboard.service.getInstance
import flipboard.service.getUser

internal class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Guards the save in onDestroy so that a screen left untouched writes nothing back.
     */
    private var settingsChanged = false
    /**
     * When this is null, every switch starts off and toggles are not recorded anywhere.
     */
    private val settingsState: MutableMap<String, Boolean>? = FlipboardManager.Companion.getInstance().getUser().getPushNotificationSettings()

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        val pushNotificationSettingsGrouped = AppConfig.getConfig().pushNotificationSettingsGrouped
        if (pushNotificationSettingsGrouped != null) {
            addSettingsGroup(preferenceScreen, AppStrings.push_notification_group_content, pushNotificationSettingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
            addSettingsGroup(preferenceScreen, AppStrings.push_notification_group_social, pushNotificationSettingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
        }

        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
        event.submit()
    }

    private fun addSettingsGroup(preferenceScreen: PreferenceScreen, @StringRes groupTitle: Int, settings: List<String>?) {
        // Returning before the category is created avoids showing a header with no switches under
        // it.
        if (settings.isNullOrEmpty()) return

        val category = PreferenceCategory(preferenceScreen.context)
        category.setTitle(groupTitle)
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        for (setting in settings) {
            val preference = SwitchPreferenceCompat(preferenceScreen.context)
            preference.setTitle(FlipboardManager.instance.getPushNotificationSettingTitle(setting))
            // Setting keys absent from the map are shown as off.
            preference.setChecked(settingsState?.get(setting) ?: false)
            preference.setOnPreferenceClickListener { onSettingToggled(setting, preference, it) }
            preference.setIconSpaceReserved(false)
            category.addPreference(preference)
        }
    }

    /**
     * The switch has already toggled itself when this click listener runs, so isChecked holds the
     * new state.
     */
    private fun onSettingToggled(setting: String, preference: SwitchPreferenceCompat, it: Preference): Boolean {
        settingsState?.put(setting, preference.isChecked)
        settingsChanged = true
        // The event type is derived from the displayed title; for example, "Breaking News" becomes
        // "breaking_news".
        val event = UsageEvent.create(if (preference.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.type, preference.title.toString().lowercase(Locale.ROOT).replace(" ", "_"))
        event.submit()

        return true
    }

    override fun onDestroy() {
        // The whole map is saved once here rather than on each toggle, so several changes cost a
        // single save.
        if (settingsChanged) {
            FlipboardManager.Companion.getInstance().getUser().savePushNotificationSettings(settingsState)
        }
        super.onDestroy()
    }

}
