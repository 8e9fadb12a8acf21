/*
 * Fills a horizontal row with one media view per image. Each view gets an equal share of the
 * width, its image's original size and the caller's listeners, then starts loading its image
 * centre-cropped.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.ads.ImageManager
import flipboard.model.Image

/** The images of an item side by side, each in an [FLMediaView]; a tap on one is handed to the given listeners. */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setImages(images: List<Image>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        // The old views go first, so each call replaces the row. An empty list leaves the row
        // empty.
        removeAllViews()
        images.forEach { image ->
            val mediaView = FLMediaView(context)
            mediaView.setOriginalSize(image.original_width, image.original_height)
            mediaView.setOnClickListener(onClickListener)
            mediaView.setOnLongClickListener(onLongClickListener)
            // A zero width with weight 1 splits the row evenly: three images get a third each.
            addView(mediaView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            ImageManager.createRequestBuilder(context).setImage(image).centerCrop().intoMediaView(mediaView)
        }
    }

    /** The scrim drawn over the images, so text on them stays readable. */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }
}
