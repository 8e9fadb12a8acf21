/*
 * Shows one feed item as a cover card: a title, an excerpt, an image or an inline video, a play
 * icon with a duration, attribution and a paywall badge. bind() fills the children and decides
 * what is visible, including whether videoView replaces imageView. Each onMeasure() compares the
 * width with half the screen width and calls setLayout(), which sets margins, colors, typeface and
 * text size for the chosen mode. onMeasure() then measures the children in dependency order, and
 * onLayout() reads the same layout field to place them. bind() must run before measuring, because
 * the visibilities it sets decide which media view is measured and positioned.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.ads.FeedItemActions
import app.ads.VideoSourceManager
import app.ads.ViewContextUtils
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import util.AppBundleUtils
import util.ObservableUtils
import flipboard.service.headlineTypeface
import flipboard.service.titleTypeface
import flipboard.service.storyboardTitleTypeface
import flipboard.model.getVideoClipURL

/**
 * Swiping and dismissing are always refused, and getItem() hands back whatever bind() last stored.
 */
class SectionItemCoverView(context: Context) : BaseLayout(context), ChildItemView {
    private val paywallIndicatorView: PaywallIndicatorView by ViewUtils.bindView(this, IdRes.cover_paywall_indicator)
    private val titleView: TextView by ViewUtils.bindView(this, IdRes.cover_title)
    private val excerptView: FLStaticTextView by ViewUtils.bindView(this, IdRes.cover_excerpt)
    private val imageView: FLMediaViewGroup by ViewUtils.bindView(this, IdRes.cover_image)
    private val videoView: FLFlippableVideoView by ViewUtils.bindView(this, IdRes.cover_video)
    private val videoIconView: ImageView by ViewUtils.bindView(this, IdRes.cover_video_icon)
    private val playbackDurationTextView: TextView by ViewUtils.bindView(this, IdRes.cover_playback_duration)
    private val smallAttributionView: AttributionSmall by ViewUtils.bindView(this, IdRes.cover_attribution)
    /**
     * Read as a float dimension and truncated to whole pixels by the margin getter below.
     */
    private val marginValue by ViewUtils.bindDimension(this, DimenRes.cover_margin)

    /**
     * Stays unset until bind() receives a non-null item, so calling getItem() earlier throws;
     * setLayout() checks isInitialized because measuring can happen before binding.
     */
    private lateinit var item: FeedItem
    private var autoPlayEnabled = false
    /**
     * True only when the stored flag is set and VideoSourceManager.isUserLoggedOut() also returns
     * true.
     */
    fun getAllowAutoPlay(): Boolean = autoPlayEnabled && VideoSourceManager.isUserLoggedOut()

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        autoPlayEnabled = allowAutoPlay
    }

    var homeCarouselCover: Boolean = false
    private var preferCroppedImages: Boolean = false

    /**
     * Prefers the section of the containing fragment, although the attribution is bound with the
     * plain section argument.
     */
    private var section: Section? = null

    private val margin: Int
        get() = marginValue.toInt()

    /**
     * Returns imageView whenever the video is not VISIBLE, even if imageView is GONE, so callers
     * must still check its visibility.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    init {
        // The inflated children are what the bindView delegates above look up by id.
        inflate(context, ResourceIds.section_item_cover, this)
    }

    override val view: SectionItemCoverView get() = this

    enum class LayoutMode {
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Written on every onMeasure() pass and read by onLayout(), so layout always uses the mode of
     * the latest measure.
     */
    private var layout = LayoutMode.IMAGE_TOP

    private fun setLayout(layout: LayoutMode) {
        this.layout = layout
        val fullBleed = layout == LayoutMode.FULL_BLEED

        // A GONE attribution view is left untouched.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(fullBleed)
        }

        val imageOrVideo = imageOrVideoView

        val imageMargin = imageOrVideo.layoutParams as MarginLayoutParams
        val videoIconMargin = playbackDurationTextView.layoutParams as MarginLayoutParams
        val paywallIndicatorMargin = paywallIndicatorView.layoutParams as MarginLayoutParams

        if (fullBleed) {

            // Full bleed without media uses a solid cover background; with media the view
            // background is cleared and overlay drawables are put on both media views.
            if (imageOrVideo.visibility == View.GONE) {
                setBackgroundColor(ObservableUtils.getColor(context, BackgroundResources.cover_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, BackgroundResources.cover_image_overlay, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, BackgroundResources.cover_video_overlay, null)
            }
            // In full bleed the media runs edge to edge, the duration text keeps only a right
            // margin and the paywall badge wraps its content.
            imageMargin.setMargins(0, 0, 0, 0)
            videoIconMargin.setMargins(0, 0, margin, 0)
            paywallIndicatorMargin.width = LayoutParams.WRAP_CONTENT
        } else {
            background = null
            // In image-top mode the media is inset on the left, top and right, the duration sits
            // margin-inset from the media's bottom-right corner, and the paywall badge spans the
            // width.
            imageMargin.setMargins(margin, margin, margin, 0)
            videoIconMargin.setMargins(0, 0, margin, margin)
            paywallIndicatorMargin.width = LayoutParams.MATCH_PARENT
        }

        paywallIndicatorView.setOverlay(fullBleed)
        paywallIndicatorView.setUseSmallVariant(!fullBleed)

        titleView.setTextColor(if (fullBleed) ObservableUtils.getColor(context, BackgroundResources.cover_title_inverted) else ObservableUtils.resolveColor(context, ColorRes.cover_title_text))

        val fm = FlipboardManager.instance
        // The storyboard typeface wins over both modes; otherwise full bleed uses the headline
        // face and image-top uses the title face.
        titleView.typeface = if (::item.isInitialized && item.isStoryboardSection) fm.storyboardTitleTypeface else if (fullBleed) fm.headlineTypeface else fm.titleTypeface

        val titleTextSize = resources.getDimensionPixelSize(if (fullBleed) DimenRes.cover_title_text_size_full_bleed else DimenRes.cover_title_text_size)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())

        // onMeasure() may override this again in image-top mode, depending on whether media is
        // visible.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
    }

    /**
     * don't show the play icon if it's too big to be proportional to the
     * video or image underneath.
     */
    private fun hideOversizedVideoIcon() {
        // Once hidden here, the icon stays GONE until the next bind() sets it VISIBLE again.
        if (videoIconView.visibility == View.GONE) {
            return
        }

        val imageViewWidth = imageOrVideoView.measuredWidth
        val imageViewHeight = imageOrVideoView.measuredHeight
        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight

        // Example: media measuring 100×60 with a 50×50 icon gives limits of 80 and 48; the height
        // 50 exceeds 48, so the icon is hidden.
        if (videoIconWidth > imageViewWidth * 0.8f || videoIconHeight > imageViewHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun getItem(): FeedItem = item
    override fun canSwipe(direction: Int): Boolean = false
    override fun isDismissible(): Boolean = false

    fun getChildView(id: Int): View? = null

    override fun setChildClickListener(id: Int, l: OnClickListener) {
        getChildView(id)?.setOnClickListener(l)
    }

    override fun bind(sectionContainingFragment: Section?, section: Section?, item: FeedItem?) {
        // If either argument is null, nothing is rebound and the previous content stays on screen.
        if (section == null || item == null) return

        this.section = sectionContainingFragment ?: section
        this.item = item

        smallAttributionView.visibility = if (smallAttributionView.hasAttribution()) View.VISIBLE else View.GONE
        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener { handleAttributionClick(item, section) }

        titleView.let {

            val title = item.strippedTitle
            if (title.isNullOrBlank()) {
                it.visibility = View.GONE
            } else {
                it.text = title
                if (item.isStoryboardSection) {
                    it.typeface = FlipboardManager.instance.storyboardTitleTypeface
                }
                it.visibility = View.VISIBLE
            }
        }

        excerptView.let {
            val excerpt = item.strippedExcerptText
            if (excerpt.isNullOrBlank()) {
                it.visibility = View.GONE
            } else {
                it.setText(excerpt, item.language)
                it.visibility = View.VISIBLE
            }
        }

        // The inline video replaces the image only when autoplay is allowed; its URL prefers the
        // clip URL and falls back to h264URL.
        val inlineVideo = item.inlineH264VideoItem
        if (inlineVideo != null && getAllowAutoPlay()) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.setVideoUrl(inlineVideo.getVideoClipURL() ?: inlineVideo.h264URL)

            // Uses the video's own size only when both sides are non-zero, otherwise the original
            // size of the available image; with neither, no size is set.
            if (inlineVideo.width != 0 && inlineVideo.height != 0) {
                videoView.setVideoSize(inlineVideo.width, inlineVideo.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }

            videoView.setAutoPlay(getAllowAutoPlay())
        } else {
            videoView.visibility = View.GONE

            val availableImage = item.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE

                // The cropped path can return an empty list, which the check below guards against;
                // in that case imageView keeps its earlier images.
                val croppableImages = if (preferCroppedImages)
                    item.getCroppableImages(4)
                else
                    listOf(availableImage)

                if (!croppableImages.isEmpty()) {
                    // Taps and long presses on the images are passed on to this view's own click
                    // handling.
                    imageView.setImages(croppableImages, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // Shows the play icon for an inline H.264 or YouTube video item, or failing that for an
        // item that is itself a video.
        var videoType = item.inlineH264OrYoutubeVideoItem
        if (videoType == null) {
            videoType = if (item.isVideo) item else null
        }

        if (videoType != null) {
            videoIconView.visibility = View.VISIBLE
            val duration = videoType.duration.toLong()
            // The duration is given to formatElapsedTime as seconds, so 95 becomes "01:35"; zero
            // or a negative value passes null instead.
            val durationText = if (duration > 0) DateUtils.formatElapsedTime(duration) else null
            ObservableUtils.setTextOrHide(playbackDurationTextView, durationText)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // Ads never show the paywall indicator
        val shouldShowPaywall = item.flintAd == null && item.parentGroup?.flintAd == null && item.paywall
        paywallIndicatorView.visibility = if (shouldShowPaywall) View.VISIBLE else View.GONE
    }

    /**
     * Forwarding to performClick() lets a tap on the media fire whatever click listener is set on
     * the card itself.
     */
    private fun handleClick(v: View) {
        performClick()
    }

    private fun handleLongClick(v: View): Boolean = performLongClick()

    private val clickListener = OnClickListener { v -> handleClick(v) }
    private val longClickListener = OnLongClickListener { v -> handleLongClick(v) }

    private fun handleAttributionClick(item: FeedItem, section: Section?) {
        // Opens the item with the source string "layout_button" and false as the last argument,
        // using the context resolved from this view.
        FeedItemActions.openItem(item, section, ViewContextUtils.contextOf(this@SectionItemCoverView), "layout_button", false)
    }



    /**
     * The media is stacked from the top padding, and the play icon is centered inside its bounds.
     * The attribution is pinned to the bottom, and childBottom marks the space left above it. The
     * return values of layoutVerticalTop are added to childTop, so each later child starts below
     * the previous one. Widths are passed as the full view width, not minus padding.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        var childTop = paddingTop
        val childLeft: Int = paddingLeft
        val extraWidth: Int = right - left
        val extraHeight: Int = bottom - top

        childTop += layoutVerticalTop(imageOrVideoView, childTop, childLeft, extraWidth, Gravity.LEFT)

        layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        var childBottom = extraHeight - layoutVerticalBottom(smallAttributionView, extraHeight, childLeft, extraWidth, Gravity.LEFT)

        when (layout) {
            // In full bleed the title and duration share the same bottom edge above the
            // attribution. The paywall badge sits above the title, offset by the title's top
            // margin.
            LayoutMode.FULL_BLEED -> {
                layoutVerticalBottom(titleView, childBottom, childLeft, extraWidth, Gravity.LEFT)
                layoutVerticalBottom(playbackDurationTextView, childBottom, childLeft, extraWidth, Gravity.RIGHT)
                val titleMargin = (titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                layoutVerticalBottom(paywallIndicatorView, titleView.top - titleMargin, childLeft, extraWidth, Gravity.LEFT)
            }
            LayoutMode.IMAGE_TOP -> {
                // In image-top mode the duration is aligned to the media's bottom edge at its end
                // side, overlapping the media.
                layoutVerticalBottom(playbackDurationTextView,
                    imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)

                childTop += layoutVerticalTop(paywallIndicatorView, childTop, childLeft, extraWidth, Gravity.CENTER)
                childTop += layoutVerticalTop(titleView, childTop, childLeft, extraWidth, Gravity.LEFT)
                // The excerpt is anchored to titleView.bottom rather than to childTop.
                childTop += layoutVerticalTop(excerptView, titleView.bottom, childLeft, extraWidth, Gravity.LEFT)

            }
        }

    }


    /**
     * The view takes the exact sizes from the specs whatever its content. Example: on a 1080 px
     * wide screen the threshold is 540, so a 600 px wide card goes full bleed and a 500 px one
     * stays image-top. setLayout() must run before the children are measured, because it changes
     * their margins and the excerpt's visibility.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)

        // Full bleed once the view is wider than half the screen
        val maxRecommendationsAppWidth = AppBundleUtils.screenWidth() / 2
        setLayout(if (w > maxRecommendationsAppWidth) LayoutMode.FULL_BLEED else LayoutMode.IMAGE_TOP)

        measureChildNoMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // The attribution's height, margins included, is reserved before the title and media are
        // measured.
        val heightExcludingTitle = getHeightWithMargins(smallAttributionView)

        when (layout) {
            LayoutMode.FULL_BLEED -> {
                measureChildNoMargins(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // In full bleed the media gets the whole area. The title loses the duration text's
                // width and the attribution's height.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()
                measureChildNoMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(titleView,
                    widthMeasureSpec, getWidthWithMargins(playbackDurationTextView), heightMeasureSpec, heightExcludingTitle)
            }
            LayoutMode.IMAGE_TOP -> {
                // In image-top mode the badge is measured first, then the title (up to two lines
                // when media is visible). The media receives only the height that is left, so it
                // shrinks as the text grows.
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, heightExcludingTitle)

                val heightExcludingTitleAndPaywallIndicator = heightExcludingTitle + getHeightWithMargins(paywallIndicatorView)
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView,
                        widthMeasureSpec, 0, heightMeasureSpec, heightExcludingTitleAndPaywallIndicator)

                    val heightExcludingImage = heightExcludingTitleAndPaywallIndicator + getHeightWithMargins(titleView)
                    measureChildWithMargins(imageOrVideoView,
                        widthMeasureSpec, 0, heightMeasureSpec, heightExcludingImage)
                    hideOversizedVideoIcon()
                    measureChildNoMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                    // With media visible the excerpt is always hidden, overriding what bind() and
                    // setLayout() chose.
                    excerptView.visibility = GONE;
                } else {
                    measureChildWithMargins(titleView,
                        widthMeasureSpec, 0, heightMeasureSpec, heightExcludingTitleAndPaywallIndicator)

                    val heightExcludingImage = heightExcludingTitleAndPaywallIndicator + getHeightWithMargins(titleView)

                    // Without media there is nothing for the duration text to overlay, so it is
                    // hidden and the excerpt fills the space below the title.
                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView,
                        widthMeasureSpec, 0, heightMeasureSpec,heightExcludingImage)
                }
            }
        }
    }
}
