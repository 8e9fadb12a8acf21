// Stand-in for the Button SDK (affiliate links), which is not served: the members the app calls.
package com.usebutton.sdk.purchasepath

object PurchasePathExtension {
    /** Answers that the link has no purchase path. */
    fun fetch(request: PurchasePathRequest, listener: (PurchasePath?, Throwable?) -> Unit) {
        listener(null, null)
    }
}
