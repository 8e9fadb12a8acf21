/*
 * Inflates the section bar's layout into itself and exposes its buttons so callers can attach
 * handlers. bindSection then sets the title and shows each action according to what the section
 * permits. refreshFollowState updates only the personalize button's selected state, so it can be
 * called on its own whenever following changes.
 */
package feed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.res.R
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The bar over a section's vertical feed: back, the app button, the section's title, and its
 * actions (share, flip, compose, personalize, overflow), each shown where the section allows it.
 */
class SectionActionBar(context: Context) : LinearLayout(context) {
    val backButton: View
    val flipboardButton: View
    val sectionTitleView: TextView
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val personalizeButton: View
    val overflowButton: View
    private var navFrom: String? = null

    init {
        // The layout must be inflated into this view before the lookups below; without it the
        // views are not there to find.
        LayoutInflater.from(context).inflate(R.layout.section_action_bar, this)
        backButton = findViewById(R.id.section_action_bar_back)
        flipboardButton = findViewById(R.id.section_action_bar_flipboard)
        sectionTitleView = findViewById(R.id.section_action_bar_title)
        shareButton = findViewById(R.id.section_action_bar_share)
        flipButton = findViewById(R.id.section_action_bar_flip)
        flipComposeButton = findViewById(R.id.section_action_bar_compose)
        personalizeButton = findViewById(R.id.section_action_bar_personalize)
        overflowButton = findViewById(R.id.section_action_bar_overflow)
    }

    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }

    /** Shows the title of [section] (or of its parent for a subsection) and the actions it allows. */
    fun bindSection(section: Section, parentSection: Section?, subsections: List<ValidSectionLink>?, showReadMoreButton: Boolean) {
        sectionTitleView.text = (parentSection ?: section).title
        // Only these five buttons are set here; back and flip keep whatever visibility they
        // already have.
        val user = FlipboardManager.instance.user
        shareButton.visibility = if (section.meta.canShare) View.VISIBLE else View.GONE
        // Compose shows only for a magazine the current user owns; every other section hides it.
        flipComposeButton.visibility = if (section.isMagazine && section.isOwnedBy(user)) View.VISIBLE else View.GONE
        personalizeButton.visibility = if (section.isTopic || section.isBoard) View.VISIBLE else View.GONE
        // Overflow shows when there is a parent or at least one subsection; a null list and an
        // empty list both hide it.
        overflowButton.visibility = if (parentSection != null || !subsections.isNullOrEmpty()) View.VISIBLE else View.GONE
        flipboardButton.visibility = if (showReadMoreButton) View.VISIBLE else View.GONE
    }

    /** Marks the personalize button while the section is followed. */
    fun refreshFollowState(section: Section) {
        personalizeButton.isSelected = section.isFollowing
    }
}
