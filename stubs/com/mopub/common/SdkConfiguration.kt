// Stand-in for the MoPub SDK, which needs androidx.media2 (not served); ad services are not rebuilt: the members the app calls.
package com.mopub.common

class SdkConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = SdkConfiguration(adUnitId)
    }
}
