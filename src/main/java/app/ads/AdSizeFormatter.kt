package app.ads

import flipboard.model.DfpAdSize

/**
 * Formats a [DfpAdSize] as "WIDTHxHEIGHT".
 */
internal object AdSizeFormatter : (DfpAdSize) -> CharSequence {
    /**
     * A 300 by 250 size gives "300x250".
     */
    override fun invoke(size: DfpAdSize): CharSequence = "${size.width}x${size.height}"
}
