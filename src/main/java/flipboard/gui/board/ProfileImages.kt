/*
 * Clears the whole image disk cache as a step in a request-builder chain, then returns the same
 * builder.
 */
package flipboard.gui.board

import app.ads.ImageManager

/** Empties the image disk cache first, so that a changed image is fetched again. */
fun ImageManager.RequestBuilder.clearDiskCache(): ImageManager.RequestBuilder {
    ImageManager.clearDiskCache()
    return this
}
