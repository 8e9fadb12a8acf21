package app.ads

import flipboard.model.DfpAdSize

/**
 * Labels an ad size as "WIDTHxHEIGHT".
 */
internal object AdSizeLabeler : (DfpAdSize) -> CharSequence {
    /**
     * Same output as AdSizeFormatter: 300 by 250 gives "300x250".
     */
    override fun invoke(size: DfpAdSize): CharSequence = "${size.width}x${size.height}"
}
