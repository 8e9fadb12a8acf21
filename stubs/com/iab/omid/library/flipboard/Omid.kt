// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard

import android.content.Context

object Omid {
    private var active = false

    @JvmStatic
    fun activate(context: Context) {
        active = true
    }

    @JvmStatic
    fun isActive(): Boolean = active
}
