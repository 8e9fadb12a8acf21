// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType, val impressionType: ImpressionType, val impressionOwner: Owner,
    val mediaEventsOwner: Owner?, val isolateVerificationScripts: Boolean
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
                                         mediaEventsOwner: Owner?, isolateVerificationScripts: Boolean) =
            AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO }

enum class ImpressionType { VIEWABLE }

enum class Owner { NATIVE }
