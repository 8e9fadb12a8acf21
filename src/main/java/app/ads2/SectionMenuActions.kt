/*
 * MenuPopup extensions that add an edit or personalize entry for a section. In each added item,
 * the caller's onSelect runs first, and then the matching editor or presenter opens.
 */
package app.ads2

import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter

/**
 * Adds exactly one entry. A section with an edit menu gets an "edit <title>" item that opens the
 * board edit options. Any other section gets a personalize item that opens the customize
 * presenter.
 */
internal fun MenuPopup.addNavigateItem(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit,
) {
    if (section.hasEditMenu()) {
        val title = StringFormatter.format(flipboardActivity.getString(AppStrings.edit_section_format), section.title)
        addTitledItem(title) {
            onSelect()
            SectionEditor.showBoardEditOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(AppStrings.personalize) {
            onSelect()
            BoardCustomizePresenter.showWithDefaults(
                flipboardActivity,
                section,
                navMethod,
                navFrom,
                onFollowResult = SectionFollowCallback(
                    flipboardActivity,
                    section,
                    navFrom
                )
            )
        }
    }
}

/**
 * Adds the edit item only when the user has a magazine matching the section's magazine target and
 * that magazine's author is the current user. Otherwise nothing is added.
 */
internal fun MenuPopup.addMagazineEditItem(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit,
) {
    val magazine: Magazine? = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    if (magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid) {
        val title = StringFormatter.format(flipboardActivity.getString(AppStrings.edit_section_format), section.title)
        addTitledItem(title) {
            onSelect()
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}
