// Stand-in for the Button SDK (affiliate links), which is not served: the members the app calls.
package com.usebutton.sdk

import android.content.Context
import com.usebutton.sdk.purchasepath.PurchasePathExtension

/** Affiliate links are not rebuilt: no purchase path is ever found, so the app opens the plain link. */
object Button {
    var applicationId: String? = null
        private set

    @JvmStatic
    fun configure(context: Context, applicationId: String, listener: (Throwable?) -> Unit) {
        this.applicationId = applicationId
        listener(null)
    }

    @JvmStatic
    fun purchasePath(): PurchasePathExtension = PurchasePathExtension
}
