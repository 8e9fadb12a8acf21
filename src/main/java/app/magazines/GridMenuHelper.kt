/*
 * Shared helpers for magazine grid tiles: a fixed list of three placeholder drawables, and a
 * routine that appends section actions to a popup. themeIds builds a new list on every call.
 * addSectionItems checks its conditions when the menu is built, so the items offered reflect the
 * section's state at that moment. Each action runs only when its item is chosen. Items are added
 * in a fixed order: share, then remove, then the home item.
 */
package app.magazines

import app.ads.isPremium
import app.ads2.runWithLoadingDialog
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.SocialHelper

/** What the tiles of a magazine grid share: their placeholder colours and the menu items of any section. */
object GridMenuHelper {
    /** The placeholders the tiles cycle through, by position. */
    fun themeIds(): List<Int> = listOf(R.drawable.grid_theme_red, R.drawable.grid_theme_blue, R.drawable.grid_theme_green)

    /**
     * Adds the items every section has: share, and, for a followed section when [canUnfollow],
     * removing it from the user's sections; adding it to home or taking it off.
     */
    fun addSectionItems(
        popup: MenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        canUnfollow: Boolean = true
    ) {
        popup.addItem(R.string.share_section_item) {
            SocialHelper.shareSection(activity, section, navFrom, R.string.share_section_item)
        }
        // Both conditions must hold. A section the user does not follow never gets the remove
        // item, and passing false for canUnfollow hides it even for a section the user follows.
        if (canUnfollow && section.isFollowing) {
            popup.addItem(R.string.remove_section_item) {
                FlipboardManager.instance.user.unfollowSection(section)
            }
        }
        // Home, as the section menu offers it: a section on it comes off, one that is not (and not premium) goes on.
        if (FavoritesRepository.containsSection(section)) {
            popup.addItem(R.string.remove_from_home_title) {
                // Removing and adding both go through runWithLoadingDialog with the same arguments
                // except the event type, so keep the two calls in step when changing either.
                FavoritesRepository.removeFavorite(section, "toc").runWithLoadingDialog(activity, "toc", section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        } else if (!section.isPremium()) {
            // A premium section that is not on home gets neither home item.
            popup.addItem(R.string.add_to_home_item) {
                FavoritesRepository.addFavorite(section, "toc").runWithLoadingDialog(activity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }
    }
}
