package flipboard.gui.section

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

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
    fun launch() = show()

    fun show() {
        val links = listOfNotNull(parentSection?.toValidSectionLink()) + subsections.orEmpty()
        val builder = MaterialAlertDialogBuilder(activity).setTitle(section.title)
        if (links.isNotEmpty()) {
            builder.setItems(links.map { it.title ?: it.remoteId }.toTypedArray()) { _, which -> select(links[which]) }
        }
        builder.show()
    }

    private fun select(link: ValidSectionLink) {
        onSubsectionSelected?.invoke(link) ?: run {
            val linked = FlipboardManager.instance.user.rememberSection(FlipboardManager.instance.user.getSectionByLink(link))
            activity.startActivity(SectionActivity.createIntent(activity, linked.remoteId, navFrom, section.remoteId, null, false, null))
        }
    }
}
