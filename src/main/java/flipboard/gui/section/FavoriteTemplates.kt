/*
 * Looks up three of the default section templates by name each time a property is read; first
 * throws NoSuchElementException if the defaults hold no template of that name.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/** The layouts of a home carousel page's cover: one item, a followed and a local item, or three items. */
object FavoriteTemplates {
    val single: SectionPageTemplate get() = SectionTemplates.defaults.first { it.name == "single" }
    val doubleTile: SectionPageTemplate get() = SectionTemplates.defaults.first { it.name == "double" }
    val triple: SectionPageTemplate get() = SectionTemplates.defaults.first { it.name == "triple" }
}
