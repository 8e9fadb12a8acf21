/*
 * Holds one ImageView that fills the frame, created on first use for image loading to fill. The
 * view also keeps values that others set and read: whether it is active, the download progress and
 * the original image size.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.ImageManager

/**
 * Shows one image, loaded into it by [ImageManager]. An image left to load on demand is loaded
 * when the view is tapped.
 */
class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var imageView: ImageView? = null
    private var active = false

    var downloadProgress = 0f
        private set
    var originalWidth = 0
        private set
    var originalHeight = 0
        private set

    fun getOrCreateImageView(): ImageView =
        imageView ?: ImageView(context).also {
            imageView = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    fun isActive(): Boolean = active

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
    }

    fun setOriginalSize(width: Int, height: Int) {
        originalWidth = width
        originalHeight = height
    }

    fun setOnDemandImageUrl(request: ImageManager.BitmapRequestBuilder) {
        setOnClickListener {
            // The listener removes itself before loading, so a second tap can't start the load
            // again. It also replaces any other click listener on the view.
            setOnClickListener(null)
            request.enableOnDemand().intoMediaView(this)
        }
    }

    /** The size of the image to come, so that the view can keep its proportions. */
    fun setImageSize(width: Int, height: Int) = setOriginalSize(width, height)

    fun setScaleType(scaleType: ImageView.ScaleType) {
        getOrCreateImageView().scaleType = scaleType
    }

    /** Drops the image shown, before another one loads. */
    fun clear() {
        imageView?.setImageDrawable(null)
    }
}
