// Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer:extension-ima), which is not served:
// the ads loader that plays IMA ads in a player, reduced to its builder (ad services are not rebuilt).
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

class ImaAdsLoader private constructor(
    val context: Context,
    val imaSdkSettings: ImaSdkSettings?,
    val adEventListener: AdEvent.AdEventListener?,
    val adErrorListener: AdErrorEvent.AdErrorListener?
) {
    class Builder(private val context: Context) {
        private var imaSdkSettings: ImaSdkSettings? = null
        private var adEventListener: AdEvent.AdEventListener? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        fun setImaSdkSettings(settings: ImaSdkSettings) = apply { imaSdkSettings = settings }

        fun setAdEventListener(listener: AdEvent.AdEventListener) = apply { adEventListener = listener }

        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }

        fun build() = ImaAdsLoader(context, imaSdkSettings, adEventListener, adErrorListener)
    }
}
