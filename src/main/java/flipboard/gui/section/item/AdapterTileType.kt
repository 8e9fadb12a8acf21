/*
 * Names the two tile shapes a discovery module list can use.
 */
package flipboard.gui.section.item

/** The tiles of a discovery module's list: square, or taller than wide. */
enum class AdapterTileType {
    STANDARD_SQUARE,
    TALL
}
