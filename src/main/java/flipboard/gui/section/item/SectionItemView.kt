package flipboard.gui.section.item

/** The item views of a section's pages call their contract SectionItemView; it is [ChildItemView]. */
typealias SectionItemView = ChildItemView
