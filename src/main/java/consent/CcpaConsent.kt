/*
 * Tracks the CCPA state in FlipboardPrefs. A debug override decides whether CCPA applies, and the
 * opt-out key holds the user's answer. While CCPA applies and no answer is stored, consent is
 * pending, and onActivityResumed shows a dialog that cannot be cancelled. The answer is stored and
 * posted on consentReadyBus so that waiting ad code continues. getUsPrivacy builds the privacy
 * string from the same two preferences.
 */
package consent

import android.app.Activity
import android.content.Context
import app.res.R
import bus.EventBus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardPrefs

/**
 * The user's CCPA choice (whether their data may be sold for ads), sent to the ad servers as the
 * IAB "us_privacy" string. Where CCPA applies, ads wait until the user has seen the notice.
 */
object CcpaConsent {

    /** The debug setting that forces CCPA on or off; stored as the ordinal. */
    enum class CcpaOverride(val displayName: String) {
        /**
         * The position of each entry is what gets stored, so reordering the entries changes the
         * meaning of saved values.
         */
        NO_OVERRIDE("No override"), FORCE_ENABLED("Force enabled"), FORCE_DISABLED("Force disabled")
    }

    private const val KEY_OVERRIDE = "pref_key_override_enable_ccpa_consent"
    private const val KEY_OPT_OUT = "ccpa_opt_out"

    /** Fires when the user has answered the notice, so that waiting ad requests go on. */
    val consentReadyBus = EventBus<Boolean>()

    /** The bus of [consentReadyBus], as the flip view's pages read it. */
    val eventBus get() = consentReadyBus

    /** Ads wait for the user's answer: [isConsentPending], as the flip view's pages ask it. */
    fun needsCcpaConsent() = isConsentPending()

    /**
     * The override is stored as a string. An absent or non-numeric value becomes 0, which means
     * NO_OVERRIDE. An out-of-range value such as "7" also falls back to NO_OVERRIDE through
     * getOrNull.
     */
    private val override: CcpaOverride
        get() = CcpaOverride.values().getOrNull(FlipboardPrefs.getPreferences().getString(KEY_OVERRIDE, null)?.toIntOrNull() ?: 0) ?: CcpaOverride.NO_OVERRIDE

    /** Whether CCPA applies to this user, and so the privacy string is sent; only the debug override turns it on here. */
    val isTargetingEnabled: Boolean
        get() = override == CcpaOverride.FORCE_ENABLED

    /**
     * The presence of the key marks an answer, not its value. An opt-out of false still counts as
     * answered.
     */
    fun isConsentPending(): Boolean = isTargetingEnabled && !FlipboardPrefs.getPreferences().contains(KEY_OPT_OUT)

    fun isAvailable(): Boolean = isTargetingEnabled

    /** "1YYN" when the user opted out of the sale of their data, "1YNN" when not, "1---" where CCPA doesn't apply. */
    fun getUsPrivacy(): String {
        // When CCPA does not apply, the stored answer is ignored.
        if (!isTargetingEnabled) return "1---"
        return if (FlipboardPrefs.getPreferences().getBoolean(KEY_OPT_OUT, false)) "1YYN" else "1YNN"
    }

    /** Shows the notice on the first screen that comes up while the answer is pending. */
    fun onActivityResumed(activity: Activity) {
        if (isConsentPending()) showDialog(activity)
    }

    fun showDialog(activity: Activity) {
        // Because the dialog cannot be cancelled, it only closes through a button, and each button
        // stores an answer.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.ccpa_consent_title)
            .setMessage(R.string.ccpa_consent_message)
            .setPositiveButton(R.string.consent_accept) { _, _ -> setOptOut(false) }
            .setNegativeButton(R.string.ccpa_opt_out) { _, _ -> setOptOut(true) }
            .setCancelable(false)
            .show()
    }

    private fun setOptOut(optOut: Boolean) {
        FlipboardPrefs.getPreferences().edit().putBoolean(KEY_OPT_OUT, optOut).apply()
        // The post comes after the in-memory write, so listeners see the answer as stored.
        consentReadyBus.post(true)
    }

    fun clearConsentPrefs(context: Context) {
        // Removing the answer makes consent pending again, so the next resumed screen shows the
        // notice while CCPA applies.
        FlipboardPrefs.getPreferences().edit().remove(KEY_OPT_OUT).apply()
    }
}
