package flipboard.gui

/**
 * Something that provides a position.
 */
interface PositionProvider {
    /**
     * Returns the position this provider currently reports.
     */
    fun getPosition(): Int
}
