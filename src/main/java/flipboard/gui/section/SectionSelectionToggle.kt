/*
 * Mirrors a boolean selection flag into the shared sections set, adding this section on true and
 * removing it on false. Membership follows Section equality.
 */
package flipboard.gui.section

import flipboard.service.Section

class SectionSelectionToggle(
    private val sections: MutableSet<Section>,
    private val section: Section
) : (Boolean) -> Unit {
    fun updateSelection(isSelected: Boolean) {
        if (isSelected) {
            sections += section
        } else {
            sections -= section
        }
    }

    override fun invoke(p1: Boolean) = updateSelection(p1)
}
