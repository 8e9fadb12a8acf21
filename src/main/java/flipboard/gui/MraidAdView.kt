/*
 * Hosts an MRAID ad web view inside a padded card, scales it down to fit the available space, and
 * wires its native-feature callbacks to click tracking and activity launches. setAd binds a feed
 * item once: it sizes the inner view from the item's dp size and loads its script. onMeasure turns
 * those layout params into a scale and centering offsets, which onLayout then positions. The
 * visibility tracker drives trackImpression and onViewed, which start and finish the optional
 * viewability session created after load, while the expand and close callbacks report metrics and
 * add or remove a back-press listener.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import app.res.DimenRes
import app.res.IdRes
import app.ads.DebugLog
import app.ads.ViewContextUtils
import app.res.R
import util.AppBundleUtils
import util.VisibilityTracker
import ui.Activatable
import app.ads.omid.DisplayAdSession

/**
 * When maxHeight is non-null it caps the height of scaled ads. adManager is lateinit, so it must
 * be assigned before trackImpression runs.
 */
class MraidAdView(context: Context, private val maxHeight: Int?) : BaseLayout(context), Activatable, VisibilityTracker.Listener {

    /**
     * Invoked from the inner view's loaded callback, after any viewability session has been
     * scheduled.
     */
    var onMraidViewLoaded: (() -> Unit)? = null
    lateinit var adManager: BriefingAdManager
    /**
     * Assigned only in setAd, so the trackers and callbacks that read it throw for an
     * uninitialized lateinit if they run before binding.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Created after load only for preembedded ads. It is started on impression, then finished and
     * dropped on the first onViewed.
     */
    private var viewabilityTracker: DisplayAdSession? = null
    private val visibilityTracker = VisibilityTracker(this)
    private val mraidView: MraidView by bindView(IdRes.mraid_view)
    private val activity: FlipboardActivity get() = ViewContextUtils.getActivity(this)

    /**
     * Together with measuredHeight, this holds the scaled content size that onMeasure computes and
     * onLayout centers.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * True only for a 1x1 item size, which makes the ad fill the whole given space with no padding
     * or scaling.
     */
    private var fixedSize: Boolean = false
    /**
     * Makes the first non-null item stick, so later setAd calls are ignored.
     */
    private var adBound = false

    init {
        // Inflating first makes the bound mraid_view exist before anything touches it.
        inflate(context, R.layout.mraid_ad_view, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val paddingVertical = resources.getDimensionPixelSize(DimenRes.ad_padding_vertical)
        val paddingHorizontal = resources.getDimensionPixelSize(DimenRes.ad_padding_horizontal)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
    }

    private fun trackClick() {
        // Every native-feature callback calls this before acting, so each browser open, dial, SMS
        // or video launch counts as a click.
        val value = contentItem.clickValue
        AdManager.logClick(value, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    override fun onViewed(duration: Long) {
        contentItem.adMetricValues?.viewed?.let { AdManager.trackViewed(it, duration, null, null, true) }
        // Nulling after finish means a second onViewed reports the metric again but does not
        // finish the session twice.
        viewabilityTracker?.finish2()
        viewabilityTracker = null
    }

    override fun setActive(visible: Boolean): Boolean {
        // Forwards activation to the visibility tracker and echoes the flag back as the result.
        visibilityTracker.setActive(visible)
        return visible
    }

    override fun trackImpression() {
        // The session is started before the impression is logged with it. Items without a flint ad
        // only start the session.
        viewabilityTracker?.start2()
        contentItem.flintAd?.let { ad ->
            adManager.logImpression(ad, ad.impression_tracking_urls, AdManager.PlacementEvent.IMPRESSION, viewabilityTracker, this)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // right and bottom are the inner content edges relative to this view, and the leftover
        // space is halved to center the ad.
        val bottom = b - t - paddingBottom
        val right = r - l - paddingRight

        // Example: width 400, padding 20 per side, measuredWidth 300 gives right = 380 and left =
        // 20 + (380 - 20 - 300) / 2 = 50.
        val left = paddingLeft + (right - paddingLeft - measuredWidth) / 2
        val top = paddingTop + (bottom - paddingTop - measuredHeight) / 2

        BaseLayout.layoutVerticalTop(mraidView, top, left, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var _heightMeasureSpec = heightMeasureSpec
        // A maxHeight replaces the parent's height spec with an AT_MOST cap for scaled ads only,
        // so tall ads shrink to it.
        if (maxHeight != null && !fixedSize) {
            _heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(_heightMeasureSpec)

        // One-by-one ads take exactly the given size, and no scale is applied.
        if (fixedSize) {
            measuredWidth = widthSize
            measuredHeight = heightSize
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))
        } else {
            val contentWidth = widthSize - paddingLeft - paddingRight
            val contentHeight = heightSize - paddingTop - paddingBottom
            val mraidLayoutWidth = mraidView.layoutParams.width
            val mraidLayoutHeight = mraidView.layoutParams.height

            // Start from the scale that fits the content width, e.g. 300 px of content for a 600
            // px wide ad gives 0.5.
            var maxScale = contentWidth / mraidLayoutWidth.toFloat()

            // The height limit applies only when height is bounded and either the ad is not wider
            // than tall or its width-fit height reaches the content height. Example: a 600x500 ad
            // in 300x200 of content gives a width-fit height of 250, so the scale becomes min(0.5,
            // 200/500) = 0.4.
            if (MeasureSpec.getMode(_heightMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                    (mraidLayoutWidth <= mraidLayoutHeight || !(contentHeight > maxScale * mraidLayoutHeight))) {
                maxScale = minOf(maxScale, contentHeight / mraidLayoutHeight.toFloat())
            }

            // Ads should not be larger than their specified, fixed size.
            maxScale = minOf(maxScale, 1F)

            // Scaling is only visual, and the inner view is still measured at its full layout size
            // below.
            mraidView.scaleX = maxScale
            mraidView.scaleY = maxScale

            // Continuing the example, 600x500 at 0.4 gives 240x200.
            measuredWidth = (mraidLayoutWidth * maxScale).toInt()
            measuredHeight = (mraidLayoutHeight * maxScale).toInt()

            // With the default center pivot, shifting by half the size difference moves the scaled
            // image to its box's top-left, e.g. (240 - 600) / 2 = -180.
            mraidView.translationX = (measuredWidth - mraidLayoutWidth) / 2F
            mraidView.translationY = (measuredHeight - mraidLayoutHeight) / 2F

            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(mraidLayoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mraidLayoutHeight, MeasureSpec.EXACTLY))

            // The reported height is the scaled height plus padding, not the spec size.
            heightSize = paddingTop + measuredHeight + paddingBottom
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    fun setAd(adItem: FeedItem?) {
        // A null item returns without marking the view bound, so a later non-null item can still
        // bind.
        adItem ?: return
        if (adBound) {
            return
        }
        contentItem = adItem
        val maybeSize = adItem.size
        if (maybeSize != null) {
            // An item without a size leaves fixedSize false and keeps the inner view's existing
            // layout params.
            fixedSize = maybeSize.width == 1 && maybeSize.height == 1

            mraidView.layoutParams.apply {
                // dp sizes are converted to pixels using the activity found from this view's
                // context.
                width = AppBundleUtils.dpToPx(activity, maybeSize.width.toFloat())
                height = AppBundleUtils.dpToPx(activity, maybeSize.height.toFloat())
            }
        }
        if (fixedSize) {
            // Ignore padding for one-by-one ads, causing them to be displayed full size.
            setPadding(0, 0, 0, 0)
        }
        mraidView.apply {
            setUserAgentFormatter(DebugLog::formatFlipboardAndroidUserAgent)
            // Only telephone and SMS are declared as supported features.
            setSupportedFeatures(setOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
            mraidNativeFeatureOpenBrowser = { url ->
                trackClick()
                AdManager.openAdUrl(this@MraidAdView.activity, null, contentItem.flintAd, url)
            }
            mraidNativeFeatureCallTel = { url ->
                trackClick()
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                this@MraidAdView.activity.startActivity(intent)
            }
            mraidNativeFeatureSendSms = { url ->
                trackClick()
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                this@MraidAdView.activity.startActivity(intent)
            }
            mraidNativeFeaturePlayVideo = { url ->
                trackClick()
                val item = FeedItem().apply {
                    id = url
                    sourceURL = url
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }
                ActivityNavigator.openItem(this@MraidAdView.activity, item, "layout")
            }
            // Sharing one listener instance means the listener added on expand is the same one
            // removed on close.
            val backListener = FlipboardActivity.OnBackPressedListener {
                goBack()
                // Always consume back-presses.
                true
            }
            mraidViewLoaded = {
                contentItem.flintAd?.let {
                    // The session is created only after launch work has run, so it can still be
                    // null when an early impression fires.
                    if (it.opensdk_preembedded) {
                        FlipboardManager.instance.runAfterLaunch {
                            viewabilityTracker = DisplayAdSession.create(mraidView.webView)
                        }
                    }
                }
                onMraidViewLoaded?.invoke()
            }
            mraidViewExpanded = {
                val metricValues = contentItem.metricValues
                val urls = metricValues?.tap_to_expand
                AdManager.trackMetric(urls, contentItem.flintAd, true, true)
                this@MraidAdView.activity.addBackPressedListener(backListener)
            }
            mraidViewClosed = {
                val metricValues = contentItem.metricValues
                val urls = metricValues?.collapse
                AdManager.trackMetric(urls, contentItem.flintAd, true, true)
                this@MraidAdView.activity.unregisterOnBackPressedListener(backListener)
            }
            // A missing script or flint ad falls back to the defaults passed here.
            loadContent(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        }
        // This is set last, so an exception above leaves the view unbound.
        adBound = true
    }

    fun destroy() {
        // Only the inner ad view is destroyed, and adBound stays true.
        mraidView.destroy()
    }
}
