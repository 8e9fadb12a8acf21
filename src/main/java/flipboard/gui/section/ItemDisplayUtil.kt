/*
 * Sets a media view's original size from the given width and height, then starts an image request
 * that fills the view. A plain color drawable serves as the placeholder.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.ColorDrawable
import app.ads.ImageManager
import flipboard.gui.FLMediaView
import flipboard.service.Section

/** Loading of item and author images into the media views of lists. */
object ItemDisplayUtil {

    /**
     * Loads [url] into [mediaView], showing [placeholderColor] until it arrives (and when there is
     * no image); [width] and [height] are the size the view shows it at.
     */
    @JvmStatic
    fun loadImage(context: Context, section: Section?, url: String?, mediaView: FLMediaView, width: Int, height: Int, placeholderColor: Int) {
        mediaView.setOriginalSize(width, height)
        // A new ColorDrawable is made on every call, so no two views share one placeholder.
        ImageManager.createRequestBuilder(context)
            .placeholder(ColorDrawable(placeholderColor))
            .setUrl(url)
            .intoMediaView(mediaView)
    }
}
