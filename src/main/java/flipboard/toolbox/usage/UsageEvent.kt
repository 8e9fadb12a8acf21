/*
 * Pools usage event objects. create takes one from a shared pool or makes a new one and sets its
 * action and category. Callers then chain set calls that fill event_data, keyed by CommonEventData
 * names, and call submit. If setUsageManager has not been called, submit does nothing and the
 * event is dropped. recycle clears sent events and keeps up to fifty for reuse, so an event must
 * not be touched after it is recycled.
 */
package flipboard.toolbox.usage

/**
 * One usage event: what was done ([event_action]) in which part of the app ([event_category]),
 * with its data. Events are handed to the [UsageManager], which sends them in batches; sent events
 * come back through [recycle] for reuse.
 */
class UsageEvent private constructor() {
    lateinit var event_action: EventAction
    lateinit var event_category: EventCategory
    /**
     * LinkedHashMap keeps keys in the order they were set; setting a key again replaces its value
     * in place, and a null value is still stored under its key.
     */
    val event_data = LinkedHashMap<String, Any?>()

    /**
     * As an operator it allows both event[key] = value and chained .set(key, value); it returns
     * the same event for chaining.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        event_data[key.name] = value
        return this
    }

    @JvmOverloads
    fun submit(trackFirebase: Boolean = false) {
        // JvmOverloads gives Java callers a no-argument submit, with trackFirebase defaulting to
        // false.
        usageManager?.submit(this, trackFirebase)
    }

    enum class EventAction {
        accept_contributor_invite, associate_board, block, click, create, display, display_item, edit,
        edit_home, end_of_feed, enter, exit, favorite, flip, leave_group, open_flipboard,
        receive_contributor_invite, reload, share, subscribe, swipe, tap_action, tap_adds, tap_create, tap_edit,
        tap_fast_section_switcher, tap_followers, tap_likes, tap_magazines, tap_storyboards, tap_view_on_web,
        toggle_off, toggle_on, unfavorite, unsubscribe, viewed
    }

    enum class EventCategory {
        alert, firstlaunch, general, item, magazine, profile, push_message, section, social, user_comm
    }

    /**
     * Each constant's name is the exact key written into event_data, so renaming a constant
     * changes the key recorded.
     */
    enum class CommonEventData {
        accept, ad_id, ad_type, display_style, drift, filter, item_id, item_type, magazine_category, magazine_id,
        magazine_name, magazine_settings, magazine_type, method, nav_from, number_items, opened_from_content,
        page_num, partner_id, placement_index, position, promoted, refer_url, referring_section_id, section_id,
        service, success, tap_count, target_id, time_spent, type, url, view_count
    }

    enum class EventDataType {
        add_another_magazine, add_to_home, adjust_deep_link, category_selector, change_cover,
        clear_view_history, clear_view_history_confirmed, connect, create_account, delete, direct_response,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide,
        edit_privacy, edit_title_description, edu, empty_token, group_magazine_invite_accept,
        ngl_opt_in_settings, no_network, notification_settings, pin_widget_to_home, private_mag, public_mag,
        reader_mode, remove_from_home, report_ad, reset_data_and_settings, settings, tooltip, user_cancelled,
        user_cancelled_smartlock
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, group_magazine_invite_accept, home_carousel, magazine_view,
        new_user, overflow_menu, personalize, unknown
    }

    enum class ProductType { flipboard }

    enum class TargetId { accept, briefing, email, flipboard, play_store, pull_down }

    enum class ItemType { history_profile_tab_tooltip, history_tooltip, ngl_opt_in_prompt, ngl_opt_in_welcome_prompt }

    enum class DisplayStyle { slide_up_sheet, snackbar }

    enum class Filter { ALL, search_history }

    enum class EventDataMethod { with_caption, without_caption }

    enum class PlaybackStartMethodData { auto_next_countdown, auto_next_manual, manual_next, manual_previous }

    enum class PrerollReason {
        dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap,
        incompatible_app_version, pre_roll_fetch_in_progress, show_ad
    }

    companion object {
        private const val POOL_SIZE = 50
        /**
         * ArrayDeque is not thread-safe, so every access goes through synchronized(pool).
         */
        private val pool = ArrayDeque<UsageEvent>()
        private var usageManager: UsageManager? = null

        @JvmStatic
        fun setUsageManager(manager: UsageManager) {
            usageManager = manager
        }

        /** Sends the events kept while the device was offline, once there is a manager. */
        @JvmStatic
        fun networkBecameAvailable() {
            usageManager?.networkBecameAvailable()
        }

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            // The most recently recycled event is reused first, and an empty pool yields a fresh
            // one; its data was cleared in recycle and action and category are overwritten here,
            // so no earlier values carry over.
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            return event
        }

        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    // The pool holds at most fifty events, and the rest of the list is left to
                    // garbage collection; e.g. recycling 30 events into a pool of 40 adds 10.
                    if (pool.size >= POOL_SIZE) break
                    event.event_data.clear()
                    pool.addLast(event)
                }
            }
        }
    }
}
