/*
 * A page view implements this single callback to react to becoming, or ceasing to be, the page the
 * carousel shows.
 */
package flipboard.gui.section

/** A page of a carousel that is told when it is the page shown. */
interface CarouselPageView {
    fun setCarouselPageActive(active: Boolean)
}
