/*
 * Shows an MRAID ad item in a feed by inflating a layout that holds an MraidView, sizing that view
 * from the item's declared size, and loading the item's script into it once. bind wires the
 * MraidView's native-feature callbacks (browser, phone, SMS, video) to click logging and activity
 * launches. It also wires the load, expand and close callbacks to an optional measurement session,
 * metric tracking and Back handling. onMeasure shrinks the ad to fit the padded space without
 * enlarging it, and onLayout centers it and puts the optional ad-choices icon at the bottom end.
 * trackImpression and onDetachedFromWindow start and finish the measurement session that is
 * created after load.
 */
package flipboard.gui.section.item

import ui.Activatable
import app.ads2.AdHelper
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import util.AppBundleUtils
import app.ads.DebugLog
import util.ColorUtils
import util.ObservableUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityNavigator
import app.ads.omid.DisplayAdSession
import app.res.R
import app.ads.ViewContextUtils
import util.VisibilityTracker

internal class MraidAdItemView(context: Context) : BaseLayout(context),
        ChildItemView, Activatable, VisibilityTracker.Listener {
    override val isSelectable: Boolean
        get() = false

    /**
     * Invoked from the mraidViewLoaded callback set in bind, after any measurement session setup
     * has been scheduled.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /** Sets [onMraidViewLoaded] in the function form the flip view's pages call. */
    @JvmName("listenForMraidViewLoaded")
    fun setOnMraidViewLoaded(listener: () -> Unit) {
        onMraidViewLoaded = listener
    }

    /**
     * Used as top and bottom padding, which bind clears again for tracking-pixel ads.
     */
    private val itemSpaceOverflow: Int by ViewUtils.bindDimen(this, R.dimen.item_space_overflow)
    private val mraidView: MraidView by ViewUtils.bindView(this, R.id.mraid_view)

    private val visibilityTracker = VisibilityTracker(this)

    /**
     * Read once per view; it decides whether the ad-choices icon is added as a child and made
     * visible.
     */
    private val showAdChoices: Boolean = AdHelper.isAdReportButtonEnabled()
    private val adChoicesIcon: ImageView = ImageView(context)

    /**
     * Set by the first bind with a non-null item; calling getItem, trackImpression or
     * onDetachedFromWindow before that throws UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Size of the ad after scaling, written by onMeasure and read by onLayout to center it.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * Guards bind so the script is loaded and the callbacks are installed only once per view;
     * later binds, even with a different item, are ignored.
     */
    private var bound = false

    /**
     * Created only for ads with opensdk_preembedded after the web view loads, started in
     * trackImpression and released on detach.
     */
    private var impressionTracker: DisplayAdSession? = null
    /**
     * True when the declared size is 1x1; such ads lose their padding and are stretched to the
     * full view size in onMeasure.
     */
    private var isTrackingPixel = false

    /**
     * The background color is applied only inside bind, so this must be set before the first bind
     * to affect it.
     */
    private var lightBackground = false

    init {
        View.inflate(context, R.layout.item_mraid_ad, this)

        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)

        if (showAdChoices) {
            adChoicesIcon.setImageResource(R.drawable.ad_choices_icon)
            adChoicesIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = resources.getDimensionPixelSize(R.dimen.ad_choices_icon_padding)
            adChoicesIcon.setPadding(margin, margin, margin, margin)
            addView(adChoicesIcon)
        }
        adChoicesIcon.visibility = if (!showAdChoices) View.GONE else View.VISIBLE
    }

    override val view: MraidAdItemView
        get() = this

    /**
     * Forwards the state to the visibility tracker and reports the requested state back unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        return active
    }

    override fun setDuration(duration: Long) {}

    override fun setClickListener(position: Int, clickListener: View.OnClickListener) {
        // no-op
    }

    override fun setTopMargin(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // Returns early on rebind, so setup happens once per view.
        if (bound) return

        // A null item leaves the view unbound, so a later bind can still succeed.
        if (item == null) return
        contentItem = item

        if (lightBackground) {
            setBackgroundColor(ObservableUtils.resolveColor(context, R.attr.lightBackgroundColor))
        }

        // The declared size is converted with dpToPx into the MraidView's layout params, which
        // onMeasure later scales; without a size, the inflated layout params are kept and the ad
        // is not treated as a tracking pixel.
        val size = contentItem.size
        if (size != null) {
            isTrackingPixel = size.width == 1 && size.height == 1

            val lp = mraidView.layoutParams
            lp.width = AppBundleUtils.dpToPx(ViewContextUtils.getActivity(this@MraidAdItemView), size.width.toFloat())
            lp.height = AppBundleUtils.dpToPx(ViewContextUtils.getActivity(this@MraidAdItemView), size.height.toFloat())
        }

        if (isTrackingPixel) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(DebugLog::formatFlipboardAndroidUserAgent)

        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))

        // Each native-feature handler logs a click first and then acts; this one hands the URL,
        // section and ad to AdManager.
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            trackClick()
            AdManager.openAdUrl(ViewContextUtils.getActivity(this), section, contentItem.flintAd, url)
        }

        mraidView.mraidNativeFeatureCallTel = { url ->
            trackClick()
            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ViewContextUtils.getActivity(this).startActivity(dialIntent)
        }

        mraidView.mraidNativeFeatureSendSms = { url ->
            trackClick()
            val dialIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ViewContextUtils.getActivity(this).startActivity(dialIntent)
        }

        // Builds a minimal video FeedItem whose id and source URL are the ad's URL and opens it
        // like any other item.
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            trackClick()
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            ActivityNavigator.openItem(ViewContextUtils.getActivity(this), videoItem, "layout")
        }

        // One listener instance per bind, so the instance added on expand is the same one removed
        // on close.
        val onBackPressedListener = FlipboardActivity.OnBackPressedListener { onBackPressedCallback() }

        // The measurement session needs the loaded web view, so it is created here, deferred until
        // app launch has finished.
        mraidView.mraidViewLoaded = {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.instance.runAfterLaunch {
                        impressionTracker = DisplayAdSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }

        // While the ad is expanded, Back is routed to mraidView.goBack, and the close callback
        // removes that routing again.
        mraidView.mraidViewExpanded = {
            val tapToExpand = contentItem.metricValues?.tap_to_expand
            AdManager.trackMetric(tapToExpand, contentItem.flintAd, async = true, debug = false)
            ViewContextUtils.getActivity(this).addBackPressedListener(onBackPressedListener)
        }

        mraidView.mraidViewClosed = {
            val collapseMetricUrl = contentItem.metricValues?.collapse
            AdManager.trackMetric(collapseMetricUrl, contentItem.flintAd, async = true, debug = false)
            ViewContextUtils.getActivity(this).unregisterOnBackPressedListener(onBackPressedListener)
        }

        // A missing script loads as empty content, and a missing ad counts as not preembedded.
        val openSdkEnabled = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadContent(contentItem.script ?: "", openSdkEnabled)

        // Set only after loadContent, so a bind that returned early above can be retried.
        bound = true

        // The tint follows lightBackground at bind time, and setLightBackground can change it
        // later.
        adChoicesIcon.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(context,
                if (lightBackground) R.color.icon_dark else R.color.icon_light))
        adChoicesIcon.setOnClickListener { v -> onAdIconClicked(section, item, v) }
    }

    /**
     * The session is started on every call, but the impression is logged and reported to the
     * session only while the ad's impressionLogged flag is false.
     */
    override fun trackImpression() {
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            impressionTracker?.start2()
            if (!flintAd.impressionLogged) {
                AdManager.logImpression(flintAd.impressionValue,
                        AdManager.PlacementEvent.IMPRESSION,
                        flintAd.impression_tracking_urls,
                        fromBriefing = false,
                        ad = flintAd,
                        view = this)
                impressionTracker?.trackImpression()
            }
        }
    }

    /**
     * The session is finished and dropped only once an impression was logged; otherwise it stays
     * referenced across detach.
     */
    override fun onDetachedFromWindow() {
        val alreadyLogged = contentItem.flintAd?.impressionLogged ?: false
        if (alreadyLogged) {
            impressionTracker?.finish2()
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    /**
     * Centers the scaled ad in the padded area; for example, a width of 1080 with no side padding
     * and a contentWidth of 600 gives contentLeft (1080-600)/2 = 240.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val parentHeight = bottom - top - paddingBottom
        val parentWidth = right - left - paddingRight
        val contentLeft = paddingLeft + (parentWidth - paddingLeft - contentWidth) / 2
        val contentTop = paddingTop + (parentHeight - paddingTop - contentHeight) / 2
        BaseLayout.layoutVerticalTop(mraidView, contentTop, contentLeft, parentWidth, Gravity.START)
        BaseLayout.layoutAtBottom(adChoicesIcon, parentHeight, paddingLeft, parentWidth, Gravity.END)
    }

    /**
     * The view always takes the full spec sizes, whatever the measure mode, and fits the ad inside
     * them.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Tracking pixel, just pass through
        if (isTrackingPixel) {
            contentWidth = parentWidth
            contentHeight = parentHeight
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
        } else {
            // Calculate available space
            val availableWidth = parentWidth - paddingLeft - paddingRight
            val availableHeight = parentHeight - paddingTop - paddingBottom

            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height

            // Calculate the ideal size
            val scaleX = availableWidth / mraidWidth.toFloat()
            val scaleY = availableHeight / mraidHeight.toFloat()
            // Tall or square ads always scale by height, and wide ads scale by width unless that
            // would overflow the height. For example, a 600x500 ad in 1080x400 of space gives
            // scaleX 1.8 and scaleY 0.8; because 500*1.8=900 is not below 400, 0.8 is used.
            val scale = if (mraidWidth <= mraidHeight) {
                scaleY
            } else if (availableHeight.toFloat() > mraidHeight * scaleX) {
                scaleX
            } else {
                scaleY
            }

            // Scale the view
            val coercedScale = Math.min(scale, 1f)
            mraidView.scaleX = coercedScale
            mraidView.scaleY = coercedScale

            // Calculate the real dimensions post scaling
            contentWidth = (mraidWidth * coercedScale).toInt()
            contentHeight = (mraidHeight * coercedScale).toInt()

            // Center the scaled view
            mraidView.translationX = (contentWidth - mraidWidth) / 2f
            mraidView.translationY = (contentHeight - mraidHeight) / 2f

            // Measure the ad
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY)
            )
        }
        measureChildNoMargins(adChoicesIcon, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Shared by every native-feature handler in bind, so each ad-driven action is logged as a
     * click before it runs.
     */
    private fun trackClick() {
        val clickValue = contentItem.clickValue
        val clickTrackingUrls = contentItem.clickTrackingUrls
        val flintAd = contentItem.flintAd
        val dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd

        AdManager.logClick(clickValue, clickTrackingUrls, flintAd, dfpNativeCustomTemplateAd, "celtraTag", false)
    }

    /**
     * Returning true reports Back as handled after the MraidView is asked to go back.
     */
    private fun onBackPressedCallback(): Boolean {
        mraidView.goBack()
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAdIconClicked(section: Section?, item: FeedItem?, view: View) {
        // Falls back to the bound item when the item captured at bind time is null.
        AdHelper.showReportDialog(ViewContextUtils.getActivity(this), section, item ?: contentItem, this)
    }

    /**
     * Updates the icon tint at once, while the background color only changes during bind.
     */
    fun setLightBackground(value: Boolean) {
        adChoicesIcon.imageTintList = ColorStateList.valueOf(ColorUtils.getColor(context, if (value) R.color.icon_dark else R.color.icon_light))
        lightBackground = value
    }

    fun resumeMraid() {
        mraidView.resume()
    }

    fun destroyMraid() {
        mraidView.destroy()
    }
}
