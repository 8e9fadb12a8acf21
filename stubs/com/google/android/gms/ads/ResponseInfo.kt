// Stand-in for the Google Mobile Ads SDK parts that are not served (ad services are not rebuilt): the members the app calls.
package com.google.android.gms.ads

class ResponseInfo(val mediationAdapterClassName: String?)
