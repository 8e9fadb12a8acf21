/*
 * Builds tappable text for the sign-up agreement and makes item deep links. The agreement string
 * is formatted with the two labels. Each label found in it gets a clickable span that opens its
 * configured page. The view then gets a link movement method so taps reach the spans. Item links
 * carry the item id, URL-encoded.
 */
package flipboard.gui.section

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import app.res.R
import flipboard.service.AppConfig
import flipboard.util.ActivityNavigator

/** Links in the app's own texts. */
object LinkHelper {
    /** Shows the sign-up's agreement to the terms of use and the privacy policy, each name opening its page. */
    fun setupTosAndPrivacy(textView: TextView, navFrom: String) {
        val context = textView.context
        val terms = context.getString(R.string.terms_of_use)
        val privacy = context.getString(R.string.privacy_policy)
        val text = SpannableString(context.getString(R.string.tos_and_privacy_agreement, terms, privacy))
        fun link(label: String, url: String?) {
            // Only the first occurrence of a label is linked; if a translation of the agreement
            // lacks the label, it stays plain text.
            val start = text.indexOf(label)
            if (start < 0) return
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = ActivityNavigator.openUrl(context, label, url, navFrom)
            }, start, start + label.length, 0)
        }
        link(terms, AppConfig.getConfig().termsOfUseURLString)
        link(privacy, AppConfig.getConfig().privacyPolicyURLString)
        textView.text = text
        // Spans alone do not react to taps; this movement method dispatches them.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** The app's own link to [item] (its deep link, as sections have "flipboard://showSection/<id>"). */
    fun getLinkForItem(item: flipboard.model.ValidItem<*>): String = "flipboard://showItem/" + android.net.Uri.encode(item.id)
}
