/*
 * Keeps the URL of a logged request.
 */
package flipboard.model

import android.net.Uri

/** One request the app made, as the issue report lists it. */
class RequestLogEntry(val url: String?) {
    companion object {
        /** Requests to the ad server (an "adapi" host). */
        @JvmStatic
        fun isAdApiRequest(url: String?): Boolean = url != null && Uri.parse(url).host?.startsWith("adapi.") == true
    }
}
