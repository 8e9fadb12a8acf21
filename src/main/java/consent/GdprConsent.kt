/*
 * Tracks the GDPR state in FlipboardPrefs. A debug override decides whether GDPR applies, and the
 * consent key holds "1" or "0". While GDPR applies and no answer is stored, consent is pending.
 * show() and maybeShowConsentPrompt then open a dialog that cannot be cancelled, and each button
 * stores its answer and posts on consentReadyBus so that waiting ads continue. AdParams reads the
 * stored string to decide on non-personalised ads.
 */
package consent

import android.app.Activity
import android.content.Context
import app.res.R
import bus.EventBus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardPrefs

/**
 * The user's GDPR choice about personalised ads. Where GDPR applies, ads wait until the user has
 * answered the consent prompt; the answer is kept in the settings.
 */
object GdprConsent {

    /** The debug setting that forces GDPR on or off; stored as the ordinal. */
    enum class GdprOverride(val displayName: String) {
        /**
         * The position of each entry is what gets stored, so reordering the entries changes the
         * meaning of saved values.
         */
        NO_OVERRIDE("No override"), FORCE_ENABLED("Force enabled"), FORCE_DISABLED("Force disabled")
    }

    private const val KEY_OVERRIDE = "pref_key_override_enable_gdpr_consent"
    private const val KEY_CONSENT = "gdpr_consent_string"

    /** Fires when the user has answered the prompt, so that waiting ad requests go on. */
    val consentReadyBus = EventBus<Boolean>()

    /** The bus of [consentReadyBus], as the flip view's pages read it. */
    val eventBus get() = consentReadyBus

    /** Ads wait for the user's answer: [isConsentPending], as the flip view's pages ask it. */
    fun needsConsent() = isConsentPending()

    /**
     * An absent or non-numeric value becomes 0, which means NO_OVERRIDE. An out-of-range number
     * also falls back to NO_OVERRIDE through getOrNull.
     */
    private val override: GdprOverride
        get() = GdprOverride.values().getOrNull(FlipboardPrefs.getPreferences().getString(KEY_OVERRIDE, null)?.toIntOrNull() ?: 0) ?: GdprOverride.NO_OVERRIDE

    /** Whether GDPR applies to this user; only the debug override turns it on here. */
    val isGdprApplicable: Boolean
        get() = override == GdprOverride.FORCE_ENABLED

    /** The stored answer: "1" personalised ads allowed, "0" not; null before an answer. */
    fun getConsentString(): String? = FlipboardPrefs.getPreferences().getString(KEY_CONSENT, null)

    /**
     * Only a missing answer is pending. A stored "0" counts as answered.
     */
    fun isConsentPending(): Boolean = isGdprApplicable && getConsentString() == null

    /** Whether the settings offer the consent choice again. */
    fun isAvailable(): Boolean = isGdprApplicable

    /** Shows the prompt when consent is pending, or always with [force] where GDPR applies; true when shown. */
    fun maybeShowConsentPrompt(activity: Activity, force: Boolean = false): Boolean {
        // If pending, the prompt shows. If answered, it shows only with force while GDPR applies,
        // which lets the user change the answer. If GDPR does not apply, it never shows.
        if (!isConsentPending() && !(force && isGdprApplicable)) return false
        showDialog(activity)
        return true
    }

    /** Asks for consent on a screen's resume, only while it is pending. */
    fun show(activity: Activity) {
        // The Boolean result is dropped here.
        maybeShowConsentPrompt(activity)
    }

    fun showDialog(activity: Activity) {
        // Because the dialog cannot be cancelled, it closes only through a button, and both
        // buttons store an answer.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.gdpr_consent_message)
            .setPositiveButton(R.string.consent_accept) { _, _ -> setConsent("1") }
            .setNegativeButton(R.string.consent_decline) { _, _ -> setConsent("0") }
            .setCancelable(false)
            .show()
    }

    private fun setConsent(consent: String) {
        // The stored string is what AdParams checks: "0" adds npa=1 while GDPR applies.
        FlipboardPrefs.getPreferences().edit().putString(KEY_CONSENT, consent).apply()
        consentReadyBus.post(true)
    }

    fun clearGdprPrefs(context: Context) {
        // Removing the answer makes consent pending again while GDPR applies.
        FlipboardPrefs.getPreferences().edit().remove(KEY_CONSENT).apply()
    }
}
