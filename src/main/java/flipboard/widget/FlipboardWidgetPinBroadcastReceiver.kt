/*
 * Logs one usage event per broadcast: an exit in the general category, typed pin_widget_to_home,
 * with success set to 1. The intent's contents aren't read.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/** Told by the launcher that the user accepted to pin the widget from the widget settings. */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
    }
}
