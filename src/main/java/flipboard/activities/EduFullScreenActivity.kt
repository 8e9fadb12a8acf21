/*
 * Shows a full-screen education message for one user comm. start packs a page's title, text, image
 * URL, a fallback drawable id, the button label and the comm id into intent extras under the
 * companion keys. onCreate reads them back through the read helpers. Tapping the button reports
 * acceptance of the comm to UserCommsManager, and pressing back reports a dismissal, both keyed by
 * comm id.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import util.ObservableUtils
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import app.ads.ImageManager
import app.ads.UserCommsManager
import app.res.R

class EduFullScreenActivity : FlipboardActivity() {
    override fun getScreenName(): String {
        val intent = getIntent()
        // Embeds the comm id: id "abc" gives "edu_full_screen_abc", and a missing id gives
        // "edu_full_screen_".
        return "edu_full_screen_${readUserCommId(intent)}"
    }

    private fun readTitle(intent: Intent): String {
        return intent.getStringExtra(titleKey) ?: ""
    }

    private fun readSubheader(intent: Intent): String {
        return intent.getStringExtra(subheaderKey) ?: ""
    }

    private fun readActionButtonTitle(intent: Intent): String {
        return intent.getStringExtra(actionButtonTitleKey) ?: ""
    }

    private fun readImageUrl(intent: Intent): String {
        return intent.getStringExtra(imageUrlKey) ?: ""
    }

    /**
     * Falls back to a transparent system drawable when the extra is absent.
     */
    private fun readImageDrawableId(intent: Intent): Int {
        return intent.getIntExtra(
            imageDrawableIdKey,
            android.R.drawable.screen_background_light_transparent
        )
    }

    private fun readUserCommId(intent: Intent): String {
        return intent.getStringExtra(userCommIdKey) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_full_screen_activity)
        val titleTextView = findViewById(R.id.edu_full_screen_title) as TextView
        // Each string read helper returns an empty string for a missing extra.
        titleTextView.setText(intent?.let { readTitle(it) })
        val subheaderTextView = findViewById(R.id.edu_full_screen_subheader) as TextView
        subheaderTextView.setText(intent?.let { readSubheader(it) })
        val button = findViewById(R.id.edu_full_screen_positive_action_button) as IconButton
        button.setText(intent?.let { readActionButtonTitle(it) })
        button.setOnClickListener { v -> onPrimaryActionClick(this, v) }
        val imageView = findViewById(R.id.edu_full_screen_image) as ImageView
        // A blank URL falls back to the drawable id; this happens when start got a null page or
        // the page lacked the chosen image variant. Otherwise ImageManager loads the URL into the
        // view.
        val imageUrl: String = readImageUrl(intent)
        if (imageUrl.isBlank()) {
            imageView.setImageResource(readImageDrawableId(intent))
        } else {
            ImageManager.createRequestBuilder(this)
                .setUrl(imageUrl)
                .into(imageView)
        }
        addBackPressedListener { dismissUserComm() }
    }

    private fun onPrimaryActionClick(activity: EduFullScreenActivity, it: View) {
        val intent = activity.getIntent()
        // Also passes the screen name, which itself carries the comm id.
        UserCommsManager.accept(activity.readUserCommId(intent), activity, activity.getScreenName())
    }

    private fun dismissUserComm(): Boolean {
        val intent = getIntent()
        UserCommsManager.dismiss(readUserCommId(intent))
        return false
    }

    companion object {
        private val titleKey: String = "intentExtraKeyEduFullScreenTitle"
        private val subheaderKey: String = "intentExtraKeyEduFullScreenSubheader"
        private val actionButtonTitleKey: String = "intentExtraKeyEduFullScreenActionButtonTitle"
        private val imageUrlKey: String = "intentExtraKeyEduFullScreenImageUrl"
        private val imageDrawableIdKey: String = "intentExtraKeyEduFullScreenImageDrawableId"
        private val userCommIdKey: String = "intentExtraKeyEduUserCommId"

        /**
         * Put this activity on screen
         */
        fun start(
            context: Context,
            userCommId: String,
            page: UserCommsPage?,
            imageResource: Int,
            primaryActionDisplay: String
        ) {

            // With a null page, the title, subheader and URL extras are stored as null, so the
            // screen shows empty text and the fallback drawable.
            val i = Intent(context, EduFullScreenActivity::class.java)
            i.putExtra(titleKey, page?.title)
            i.putExtra(subheaderKey, page?.text)
            // Dark mode picks the page's dark image variant, otherwise the regular one; either way
            // it uses the medium-size URL.
            val imageUrl: String? = if (ObservableUtils.isDarkMode(context)) {
                page?.darkImage?.mediumURL
            } else {
                page?.image?.mediumURL
            }
            i.putExtra(imageUrlKey, imageUrl)
            i.putExtra(imageDrawableIdKey, imageResource)
            i.putExtra(actionButtonTitleKey, primaryActionDisplay)
            i.putExtra(userCommIdKey, userCommId)
            context.startActivity(i)
        }
    }
}
