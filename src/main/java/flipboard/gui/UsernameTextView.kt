/*
 * Adds to the app's text view one setter that puts a verified badge at the end of the text or
 * takes it away.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import app.res.R

/** Shows a user's or source's name, with a verified badge after it when the name has a verified type. */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    /** Any non-null type shows the badge; null removes it, so a reused view keeps no stale badge. */
    fun setVerifiedType(verifiedType: String?) {
        // Drawables are passed as resource ids, with 0 meaning none, so the start, top and bottom
        // slots are always cleared.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (verifiedType != null) R.drawable.ic_verified_badge else 0, 0)
    }
}
