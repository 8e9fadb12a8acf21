/*
 * Sealed base of section rows; viewType tells image rows (1) from action rows (0).
 */
package flipboard.gui.section

sealed class SectionItem(
    val viewType: Int,
)
