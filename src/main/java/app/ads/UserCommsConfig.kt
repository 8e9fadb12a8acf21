/*
 * Builds the catalog of in-app user messages, such as dialogs, tooltips, full-screen onboarding
 * sheets and a snackbar, keyed by id. Text is resolved from the given context on each call, so it
 * follows that context's locale. SEQUENCE actions name another item's id in the same map, forming
 * the chain add_magazine_to_home, topic_added_to_home_check_it_out, topic_added_to_home_tip,
 * topic_added_personalize_tip. getItemOrder gives the two onboarding sheet ids an order value from
 * integer resources.
 */
package app.ads

import android.content.Context
import app.res.AppIntegers
import app.res.AppStrings
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

object UserCommsConfig {
    /**
     * Builds a new list and map on each call. associateBy keeps the last item for a repeated id,
     * so ids must stay distinct or earlier entries vanish. Arguments left out, such as ttlMs or
     * orientation on several items, take the UserCommsItem constructor defaults.
     */
    fun createUserComms(context: Context): Map<String, UserCommsItem> {
        // The list order does not set display order, since the map is keyed by id. A SEQUENCE
        // value must equal an id in this list, so renaming an item means renaming its reference
        // too. Each onboarding sheet carries one page that repeats its own id, title and message,
        // with a CUSTOM action. Only the snackbar item sets ttlMs, at 5000. The
        // personalize_for_you and topic_added_to_home_tip items use the tooltip_button string for
        // both buttons.
        return listOf(
            UserCommsItem(
                id = "add_magazine_to_home",
                displayType = UserCommsType.DIALOG,
                title = context.getString(AppStrings.add_magazine_to_home_title),
                body = context.getString(AppStrings.add_magazine_to_home_message),
                displayMode = UserCommsDisplayType.SLIDE_UP_SHEET,
                primaryButton = context.getString(AppStrings.add_magazine_to_home_button),
                action = UserCommsAction(
                    type = UserCommsActionType.SEQUENCE,
                    value = "topic_added_to_home_check_it_out"
                ),
                secondaryButton = context.getString(AppStrings.add_magazine_to_home_secondary_button),
                pages = null
            ),
            UserCommsItem(
                id = "follow_tab_tip_id",
                displayType = UserCommsType.TOOLTIP,
                title = context.getString(AppStrings.follow_tab_tip_title),
                body = null,
                displayMode = UserCommsDisplayType.HINT,
                primaryButton = null,
                secondaryButton = null,
                action = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            UserCommsItem(
                id = "onboarding_share_interests_sheet",
                displayType = UserCommsType.EDU,
                title = context.getString(AppStrings.onboarding_share_interests_title),
                body = context.getString(AppStrings.onboarding_share_interests_message),
                displayMode = UserCommsDisplayType.FULL_SCREEN,
                primaryButton = context.getString(AppStrings.onboarding_sheet_button),
                secondaryButton = null,
                action = UserCommsAction(
                    type = UserCommsActionType.CUSTOM,
                    value = ""
                ),
                pages = listOf(
                    UserCommsPage(
                        "onboarding_share_interests_sheet",
                        context.getString(AppStrings.onboarding_share_interests_title),
                        null,
                        context.getString(AppStrings.onboarding_share_interests_message),
                        null,
                        null
                    )
                )
            ),
            UserCommsItem(
                id = "onboarding_tune_personalization_sheet",
                displayType = UserCommsType.EDU,
                title = context.getString(AppStrings.onboarding_tune_personalization_title),
                body = context.getString(AppStrings.onboarding_tune_personalization_message),
                displayMode = UserCommsDisplayType.FULL_SCREEN,
                primaryButton = context.getString(AppStrings.onboarding_sheet_button),
                secondaryButton = null,
                action = UserCommsAction(
                    type = UserCommsActionType.CUSTOM,
                    value = ""
                ),
                pages = listOf(
                    UserCommsPage(
                        "onboarding_tune_personalization_sheet",
                        context.getString(AppStrings.onboarding_tune_personalization_title),
                        null,
                        context.getString(AppStrings.onboarding_tune_personalization_message),
                        null,
                        null
                    )
                )
            ),
            UserCommsItem(
                id = "personalize_for_you",
                displayType = UserCommsType.TOOLTIP,
                title = context.getString(AppStrings.personalize_for_you_title),
                body = null,
                displayMode = UserCommsDisplayType.HINT,
                primaryButton = context.getString(AppStrings.tooltip_button),
                action = UserCommsAction(
                    type = UserCommsActionType.CUSTOM,
                    value = "todo"
                ),
                secondaryButton = context.getString(AppStrings.tooltip_button),
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            UserCommsItem(
                id = "search_more_topics_tooltip",
                displayType = UserCommsType.TOOLTIP,
                title = context.getString(AppStrings.search_more_topics_title),
                body = null,
                displayMode = UserCommsDisplayType.HINT,
                primaryButton = null,
                secondaryButton = context.getString(AppStrings.tooltip_button),
                action = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            UserCommsItem(
                id = "topic_added_to_home_check_it_out",
                displayType = UserCommsType.DIRECT_RESPONSE,
                title = context.getString(AppStrings.topic_added_to_home_title),
                body = null,
                displayMode = UserCommsDisplayType.SNACKBAR,
                primaryButton = context.getString(AppStrings.topic_added_to_home_button),
                secondaryButton = null,
                action = UserCommsAction(
                    type = UserCommsActionType.SEQUENCE,
                    value = "topic_added_to_home_tip"
                ),
                pages = null,
                ttlMs = 5000,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            UserCommsItem(
                id = "topic_added_to_home_tip",
                displayType = UserCommsType.TOOLTIP,
                title = context.getString(AppStrings.topic_added_to_home_tip_title),
                body = null,
                displayMode = UserCommsDisplayType.HINT,
                secondaryButton = context.getString(AppStrings.tooltip_button),
                primaryButton = context.getString(AppStrings.tooltip_button),
                action = UserCommsAction(
                    type = UserCommsActionType.SEQUENCE,
                    value = "topic_added_personalize_tip"
                ),
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            UserCommsItem(
                id = "topic_added_personalize_tip",
                displayType = UserCommsType.TOOLTIP,
                title = context.getString(AppStrings.topic_added_personalize_tip_title),
                body = null,
                displayMode = UserCommsDisplayType.HINT,
                primaryButton = null,
                secondaryButton = context.getString(AppStrings.tooltip_button),
                action = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            )
        ).associateBy { it.id }
    }

    /**
     * Exact string match on the id. Only the two onboarding sheets have an order value, read from
     * AppIntegers. Every other id, known or unknown, gets -1, so the ids in this when must stay in
     * step with the ids in createUserComms.
     */
    fun getItemOrder(userCommId: String): Int {
        return when (userCommId) {
            "onboarding_share_interests_sheet" -> AppIntegers.onboarding_share_interests_sheet
            "onboarding_tune_personalization_sheet" -> AppIntegers.onboarding_tune_personalization_sheet
            else -> -1
        }
    }
}
