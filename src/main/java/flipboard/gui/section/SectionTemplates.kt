/*
 * Holds the four default page layouts as fractional areas and filters them by page size in dp.
 * Each area is given with an alternate one. The filter keeps a layout only if none of its areas
 * ends up narrower or shorter than the minimum.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/** The page layouts a section's items are laid out in, as fractions of the page. */
object SectionTemplates {
    /**
     * Order is from one area to four; callers pick by name or by area count, not by position.
     */
    @JvmStatic
    val defaults: List<SectionPageTemplate> = listOf(
        SectionPageTemplate("single", "One item fills the page", listOf(Area(0f, 0f, 1f, 1f))),
        SectionPageTemplate("double", "Two items stacked, side by side in landscape", listOf(
            Area(0f, 0f, 1f, 0.5f, Area(0f, 0f, 0.5f, 1f)),
            Area(0f, 0.5f, 1f, 0.5f, Area(0.5f, 0f, 0.5f, 1f)))),
        SectionPageTemplate("triple", "A lead item over two smaller ones", listOf(
            Area(0f, 0f, 1f, 0.5f, Area(0f, 0f, 0.5f, 1f)),
            Area(0f, 0.5f, 0.5f, 0.5f, Area(0.5f, 0f, 0.5f, 0.5f)),
            Area(0.5f, 0.5f, 0.5f, 0.5f, Area(0.5f, 0.5f, 0.5f, 0.5f)))),
        SectionPageTemplate("grid", "Four items in a grid", listOf(
            Area(0f, 0f, 0.5f, 0.5f), Area(0.5f, 0f, 0.5f, 0.5f),
            Area(0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f)))
    )

    /** The smallest side, in dp, that an item's area may have on a page. */
    private const val MIN_AREA_DP = 120

    /** The default templates whose every area keeps [MIN_AREA_DP] on a page of that size, in the page's orientation. */
    @JvmStatic
    fun templatesFor(widthDp: Int, heightDp: Int): List<SectionPageTemplate> {
        // A square page counts as portrait.
        val portrait = heightDp >= widthDp
        // For a 360 x 640 dp portrait page, grid areas of 0.5 per side are 180 x 320 dp and pass;
        // at 200 x 400 dp the half width is 100 dp and the grid is dropped.
        return defaults.filter { template ->
            template.getAreas(portrait).all { it.getWidth(portrait) * widthDp >= MIN_AREA_DP && it.getHeight(portrait) * heightDp >= MIN_AREA_DP }
        }
    }
}
