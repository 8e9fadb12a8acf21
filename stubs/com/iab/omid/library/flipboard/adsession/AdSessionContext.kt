// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession

import android.webkit.WebView

class AdSessionContext private constructor(
    val partner: Partner, val webView: WebView?, val omidJsScriptContent: String?,
    val verificationScriptResources: List<VerificationScriptResource>, val contentUrl: String?, val customReferenceData: String
) {
    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, contentUrl: String?, customReferenceData: String) =
            AdSessionContext(partner, webView, null, emptyList(), contentUrl, customReferenceData)

        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner, omidJsScriptContent: String, resources: List<VerificationScriptResource>,
                                         contentUrl: String?, customReferenceData: String) =
            AdSessionContext(partner, null, omidJsScriptContent, resources, contentUrl, customReferenceData)
    }
}
