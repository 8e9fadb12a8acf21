/*
 * Shows a dialog for moving from a section. It lists the parent first, then the subsections. A
 * pick goes to the callback when one is set; otherwise the section is remembered among the user's
 * sections and opened in a section activity. A board given with no parent or subsections gets a
 * source picker instead. Its Done sends the difference between the board's current and picked
 * sources, and the reply's version and subsections are stored on the board.
 */
package flipboard.gui.section

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ErrorHandler
import selnelix.BoardSourcePicker
import util.subscribeOnIo

/**
 * The section switcher a section's title or overflow opens: the section's subsections (and its
 * parent) to pick from. A pick goes to [onSubsectionSelected] when given, else opens that section.
 */
class SectionLauncher(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "section_launcher"
) {
    /**
     * Same as show.
     */
    fun launch() = show()

    fun show() {
        // A board's menu asks for its sources, not for subsections to open.
        if (section.boardId != null && parentSection == null && subsections == null) return showBoardSources()
        // The parent comes first, so when one is given it is entry 0 of the dialog list.
        val links = listOfNotNull(parentSection?.toValidSectionLink()) + subsections.orEmpty()
        val builder = MaterialAlertDialogBuilder(activity).setTitle(section.title)
        if (links.isNotEmpty()) {
            // Titles fall back to remote ids; with no links the dialog shows only the title.
            builder.setItems(links.map { it.title ?: it.remoteId }.toTypedArray()) { _, which -> select(links[which]) }
        }
        builder.show()
    }

    private fun select(link: ValidSectionLink) {
        // The fallback runs only when no callback is set: invoke on a null callback yields null,
        // while a set callback returns Unit, which is not null.
        onSubsectionSelected?.invoke(link) ?: run {
            val linked = FlipboardManager.instance.user.rememberSection(FlipboardManager.instance.user.getSectionByLink(link))
            activity.startActivity(SectionActivity.createIntent(activity, linked.remoteId, navFrom, section.remoteId, null, false, null))
        }
    }

    /**
     * The board's sources, picked among the user's sections with the board's own listed first and
     * selected; Done sends the sources added and removed.
     */
    private fun showBoardSources() {
        val boardId = section.boardId ?: return
        // Subsections without a remote id are left out of the comparison.
        val current = section.tocSection.subsections.mapNotNull { it.remoteid }
        var picked = current
        // picked starts as current, so Done without changes sends empty add and remove lists.
        val picker = BoardSourcePicker(activity, { sources -> picked = sources.map { it.remoteId } }, { it.remoteId in current }) { }
        section.tocSection.subsections.forEach { picker.addSections(FlipboardManager.instance.user.getSectionByLink(it)) }
        // Done sends added as picked minus current and removed as current minus picked, with the
        // local version: current [a, b] and picked [b, c] send add [c] and remove [a].
        MaterialAlertDialogBuilder(activity).setTitle(section.title).setView(picker.view)
            .setPositiveButton(app.res.R.string.done_button) { _, _ ->
                FlipboardManager.instance.flapClient.api.updateBoardSections(boardId, picked - current.toSet(), current - picked.toSet(), section.tocSection.version)
                    .subscribeOnIo()
                    .doOnNext { response ->
                        response.results.firstOrNull()?.let {
                            // Only the first result updates the local copy; an empty result leaves
                            // it unchanged.
                            section.tocSection.version = it.version
                            section.tocSection.subsections = it.subsections
                        }
                    }
                    .subscribe(ErrorHandler())
            }
            .show()
    }
}
