/*
 * Builds a widget settings screen with an optional button that asks the launcher to pin the medium
 * widget, plus a group of radio items for how often widgets update. The pin section appears only
 * on Android O and later, and its button only when the launcher supports pin requests. The radio
 * items share one holder for the currently checked item, so a click can uncheck the old one and
 * save the new interval through FlipboardWidgetManager.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.res.AppStrings
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import kotlin.jvm.internal.Ref
import util.PendingIntentFlags

class WidgetSettingsFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addWidgetPinSection(context, screen)
        addWidgetUpdateIntervalSection(context, screen)
        setPreferenceScreen(screen)
    }

    private fun addWidgetPinSection(context: Context, screen: PreferenceScreen) {
        // requestPinAppWidget and isRequestPinAppWidgetSupported exist only from API 26, so older
        // devices get no pin section at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val section = FLPreferenceCategory(context).apply {
            flattenWhenEmpty = true
            setIconSpaceReserved(false)
        }
        screen.addPreference(section)
        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
        // A null manager compares as not true, so the category is left empty.
        if (appWidgetManager?.isRequestPinAppWidgetSupported() == true) {
            val pref = Preference(context).apply {
                setTitle(AppStrings.pinWidgetTitle)
                setOnPreferenceClickListener {
                    requestWidgetPin(context, appWidgetManager, it)
                }
                setIconSpaceReserved(false)
            }
            section.addPreference(pref)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestWidgetPin(context: Context, appWidgetManager: AppWidgetManager, preference: Preference): Boolean {
        // The usage event is submitted before the pin request, so it is logged even if the user
        // then declines the system pin prompt.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
        }.submit()
        val successCallback = Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java)
        // The system sends this broadcast to FlipboardWidgetPinBroadcastReceiver only after the
        // widget is actually pinned; request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across clicks.
        val successCallbackPendingIntent = PendingIntent.getBroadcast(
            context, 0,
            successCallback,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
        appWidgetManager.requestPinAppWidget(
            ComponentName(context, FlipboardWidgetMedium::class.java),
            null,
            successCallbackPendingIntent
        )
        return true
    }

    private fun addWidgetUpdateIntervalSection(context: Context, screen: PreferenceScreen) {
        val section = PreferenceCategory(context).apply {
            setTitle(AppStrings.widgetUpdateIntervalTitle)
            setIconSpaceReserved(false)
        }
        screen.addPreference(section)

        val widgetManager = FlipboardWidgetManager.Companion
        // Store NEVER when no update interval has been saved yet
        if (!widgetManager.getPrefs().contains("pref_key_widget_update_interval_millis")) {
            widgetManager.setUpdateInterval(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
        }

        // Holds the one checked radio item across all click listeners; after the loop it points at
        // the item matching the saved interval.
        val currentCheckedPreference = Ref.ObjectRef<CheckBoxPreference>()
        for (updateInterval in FlipboardWidgetManager.Companion.UpdateInterval.values()) {
            val radioPreference = RadioButtonPreference(context).apply {
                setTitle(updateInterval.displayNameResId)
                // Example: on a first visit the key is missing and NEVER was just stored, so only
                // the NEVER item starts checked and is recorded.
                setChecked(widgetManager.getUpdateInterval() == updateInterval)
                if (isChecked) {
                    currentCheckedPreference.element = this
                }
                setOnPreferenceClickListener {
                    onUpdateIntervalSelected(currentCheckedPreference, this, updateInterval, it)
                }
                setIconSpaceReserved(false)
            }
            section.addPreference(radioPreference)
        }
    }

    private fun onUpdateIntervalSelected(
        currentCheckedPreference: Ref.ObjectRef<CheckBoxPreference>,
        radioPreference: RadioButtonPreference,
        updateInterval: FlipboardWidgetManager.Companion.UpdateInterval,
        clicked: Preference
    ): Boolean {
        // Clicking the item that is already checked skips the swap and just saves the same
        // interval again; otherwise the old item is unchecked first so only one stays checked.
        if (currentCheckedPreference.element != radioPreference) {
            currentCheckedPreference.element?.setChecked(false)
            currentCheckedPreference.element = radioPreference
        }
        // The interval is saved on every click, so the stored value follows the last item tapped.
        FlipboardWidgetManager.Companion.setUpdateInterval(updateInterval)
        return true
    }
}
