// Stand-in for the Button SDK (affiliate links), which is not served: the members the app calls.
package com.usebutton.sdk.purchasepath

import android.content.Context

/** A path into a merchant's app; the stand-in never hands one out. */
abstract class PurchasePath {
    abstract fun start(context: Context, listener: (Throwable?) -> Unit)
}
