/*
 * Turns the legal-info string's HTML into styled text on the given view, with links.
 */
package flipboard.gui.section

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.res.AppStrings

/** The terms and privacy line under the sign-up screens, with its links. */
object LegalInfoHelper {
    fun setup(textView: TextView, navFrom: String) {
        textView.text = HtmlCompat.fromHtml(textView.context.getString(AppStrings.legal_info), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without this movement method the links show but ignore taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
