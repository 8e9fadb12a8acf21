// Stand-in for the MoPub SDK, which needs androidx.media2 (not served); ad services are not rebuilt: the members the app calls.
package com.mopub.common

import android.content.Context

object MoPub {
    var isSdkInitialized = false
        private set

    @JvmStatic
    fun initializeSdk(context: Context, configuration: SdkConfiguration, listener: SdkInitializationListener?) {
        isSdkInitialized = true
        // Calls the listener at once on the caller's thread, whereas MoPub initializes in the
        // background and calls it afterwards.
        listener?.onInitializationFinished()
    }
}

fun interface SdkInitializationListener {
    fun onInitializationFinished()
}
