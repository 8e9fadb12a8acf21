/*
 * Tests whether a lengthened referral link came back usable, and opens the link a referral leads
 * to.
 */
package app.ads

import android.app.Activity
import flipboard.model.LengthenURLResponse
import flipboard.util.ActivityNavigator

/** The link of a Play Store install referral ("flipit"), as the server lengthened it. */
object ReferralUtils {

    /** A referral is handled only when the server answered with a full link. */
    fun isValidFlipitResponse(response: LengthenURLResponse?): Boolean =
        response != null && response.success && !response.result.isNullOrBlank()

    /** Opens the page the referral leads to; [title] names it where the opener shows one. */
    fun handleFlipitReferral(activity: Activity, url: String?, navFrom: String, title: String?) {
        // The url and title pass through unchanged. Nothing here checks the url;
        // isValidFlipitResponse is the separate test of the server's answer.
        ActivityNavigator.openUrl(activity, title, url, navFrom)
    }
}
