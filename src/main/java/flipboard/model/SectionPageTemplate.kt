/*
 * Describes a page layout as a name and a list of areas. Each area holds its portrait values and
 * an optional landscape Area, and describeTemplate renders the whole layout as readable text.
 */
package flipboard.model

/**
 * A page layout of a section: the areas items fill, as fractions of the page, in portrait and, where
 * it differs, in landscape.
 */
class SectionPageTemplate(val name: String, val description: String?, private val areas: List<Area>) {

    /**
     * The same list serves both orientations, and each Area picks its values from the flag passed
     * to its getters.
     */
    fun getAreas(portrait: Boolean): List<Area> = areas

    /** How many items a page of this layout holds. */
    val numberOfItems: Int get() = areas.size

    /** The name, the description and one line per area: its place and size in each orientation. */
    fun describeTemplate(): String = buildString {
        append(name)
        description?.let { append(": ").append(it) }
        // Numbering starts at 1. For example, name "A" with no description and one area at 0,0
        // sized 1x0.5 with no landscape gives "A" and then "1. portrait 0.0,0.0 1.0x0.5, landscape
        // 0.0,0.0 1.0x0.5".
        areas.forEachIndexed { i, area ->
            append("\n").append(i + 1).append(". ")
            for (portrait in listOf(true, false)) {
                append(if (portrait) "portrait " else ", landscape ")
                append("${area.getX(portrait)},${area.getY(portrait)} ${area.getWidth(portrait)}x${area.getHeight(portrait)}")
            }
        }
    }

    class Area(
        private val x: Float, private val y: Float, private val width: Float, private val height: Float,
        private val landscape: Area? = null
    ) {
        /**
         * Without a landscape Area, a landscape request returns the portrait value.
         */
        fun getX(portrait: Boolean): Float = if (portrait || landscape == null) x else landscape.x
        fun getY(portrait: Boolean): Float = if (portrait || landscape == null) y else landscape.y
        fun getWidth(portrait: Boolean): Float = if (portrait || landscape == null) width else landscape.width
        fun getHeight(portrait: Boolean): Float = if (portrait || landscape == null) height else landscape.height
    }
}
