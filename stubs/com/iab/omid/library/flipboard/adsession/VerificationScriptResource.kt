// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession

import java.net.URL

class VerificationScriptResource private constructor(val vendorKey: String?, val resourceUrl: URL, val verificationParameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) = VerificationScriptResource(null, resourceUrl, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, verificationParameters: String) =
            VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
    }
}
