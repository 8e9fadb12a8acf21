/*
 * Shows a native ad in an inflated layout. bindAd registers this view on the ad holder, takes the
 * holder's native ad for the advertiser line, and binds the ad's item for the title. The title and
 * advertiser views are looked up on every access, so they are null in layouts without those ids.
 * The session listener fires on each attach, and cleanup destroys the native ad.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.res.R
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.gui.FloatingViewCoordinator
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * Shows a native ad of the Google ad server (a persistent video ad when it floats over the list):
 * its title and advertiser. The session callback runs once the ad is on screen.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs),
    FloatingViewCoordinator.FloatingView {

    override val view: View get() = this

    private val titleView: TextView? get() = findViewById(R.id.ad_item_title)
    private val advertiserView: TextView? get() = findViewById(R.id.ad_item_advertiser)
    private var nativeAd: NativeAd? = null
    private var onSessionBegun: (() -> Unit)? = null

    fun getAdView(): AdItemView = this

    fun getFloatingView(): FloatingViewCoordinator.FloatingView = this

    fun setNativeAd(ad: NativeAd?) {
        nativeAd = ad
        // A null ad clears the advertiser line, so bind can then fill it from the item.
        advertiserView?.text = ad?.advertiser
    }

    fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        titleView?.text = item?.strippedTitle
        // The native ad's advertiser takes priority; the item's name fills in only when none is
        // shown.
        if (advertiserView?.text.isNullOrEmpty()) advertiserView?.text = item?.advertiserName
    }

    /** Shows the ad of [holder] in [section]. */
    fun bindAd(section: Section?, holder: AdManager.AdHolder) {
        holder.view = this
        setNativeAd(holder.ad.item?.dfpUnifiedNativeAd)
        bind(null, section, holder.ad.item)
    }

    fun setOnSessionBegun(listener: () -> Unit) {
        onSessionBegun = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach, so a view that is detached and reattached calls the listener
        // again.
        onSessionBegun?.invoke()
    }

    /** Lets go of the native ad. */
    fun cleanup() {
        nativeAd?.destroy()
        // Cleared so that a second cleanup does not destroy the ad again.
        nativeAd = null
    }

    companion object {
        fun create(activity: Activity, layoutRes: Int, isPersistentVideo: Boolean, textTreatmentLayout: Int? = null): AdItemView {
            // The cast fails if the layout's root is not an AdItemView.
            val view = View.inflate(activity, layoutRes, null) as AdItemView
            // The text treatment value becomes the title's maximum height, in pixels.
            textTreatmentLayout?.let { view.titleView?.maxHeight = it }
            return view
        }
    }
}
