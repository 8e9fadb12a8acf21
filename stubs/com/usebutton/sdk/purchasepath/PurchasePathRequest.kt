// Stand-in for the Button SDK (affiliate links), which is not served: the members the app calls.
package com.usebutton.sdk.purchasepath

class PurchasePathRequest(val url: String) {
    var pubRef: String? = null
        private set

    fun setPubRef(pubRef: String?) {
        this.pubRef = pubRef
    }
}
