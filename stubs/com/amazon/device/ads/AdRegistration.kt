// Stand-in for the Amazon Publisher Services ads SDK, which is not served (ad services are not rebuilt): the members the app calls.
package com.amazon.device.ads

import android.content.Context

/** Keeps the registration settings; no ads are requested. */
class AdRegistration private constructor(val appKey: String) {

    companion object {
        private var instance: AdRegistration? = null
        var mraidSupportedVersions: Array<String> = emptyArray()
            private set
        var mraidPolicy = MRAIDPolicy.AUTO_DETECT
            private set

        @JvmStatic
        fun getInstance(appKey: String, context: Context): AdRegistration =
            instance?.takeIf { it.appKey == appKey } ?: AdRegistration(appKey).also { instance = it }

        @JvmStatic
        fun setMRAIDSupportedVersions(versions: Array<String>) {
            mraidSupportedVersions = versions
        }

        @JvmStatic
        fun setMRAIDPolicy(policy: MRAIDPolicy) {
            mraidPolicy = policy
        }
    }
}
