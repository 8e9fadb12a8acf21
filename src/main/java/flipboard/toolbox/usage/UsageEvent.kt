package flipboard.toolbox.usage

/**
 * One usage event: what was done ([event_action]) in which part of the app ([event_category]),
 * with its data. Events are handed to the [UsageManager], which sends them in batches; sent events
 * come back through [recycle] for reuse.
 */
class UsageEvent private constructor() {
    lateinit var event_action: EventAction
    lateinit var event_category: EventCategory
    val event_data = LinkedHashMap<String, Any?>()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        event_data[key.name] = value
        return this
    }

    fun submit(trackFirebase: Boolean = false) {
        usageManager?.submit(this, trackFirebase)
    }

    enum class EventAction { enter }

    enum class EventCategory { general }

    enum class CommonEventData { method, nav_from, refer_url, section_id, type, url }

    enum class EventDataType { adjust_deep_link }

    enum class MethodEventData { existing_user, new_user }

    enum class ProductType { flipboard }

    companion object {
        private const val POOL_SIZE = 50
        private val pool = ArrayDeque<UsageEvent>()
        private var usageManager: UsageManager? = null

        @JvmStatic
        fun setUsageManager(manager: UsageManager) {
            usageManager = manager
        }

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            return event
        }

        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    if (pool.size >= POOL_SIZE) break
                    event.event_data.clear()
                    pool.addLast(event)
                }
            }
        }
    }
}
