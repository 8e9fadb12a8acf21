/*
 * Both methods build an alert-category usage event carrying the prompt's type and method and
 * submit it at once: a display action when the prompt is shown, and a tap action targeted at
 * accept when it is accepted.
 */
package tracking

import flipboard.toolbox.usage.UsageEvent

/** Usage events of the prompts the app shows: shown, then accepted when the user says yes. */
object PromptUsageTracker {
    fun trackShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        create(UsageEvent.EventAction.display, type, method).submit()
    }

    fun trackAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        create(UsageEvent.EventAction.tap_action, type, method).set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept).submit()
    }

    /**
     * Shared builder; it returns the event unsubmitted.
     */
    private fun create(action: UsageEvent.EventAction, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
        UsageEvent.create(action, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
}
