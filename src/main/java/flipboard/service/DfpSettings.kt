/*
 * Each override pairs a getter, which reads its key from the shared settings, with a dialog that
 * edits that key through showOverrideDialog.
 */
package flipboard.service

import android.content.Context

/**
 * Debug overrides for the Google ad server (GAM/DFP): the ad unit of feed ads and of pre-roll
 * video ads, and the floor price (FLCPM). Kept in the settings; an empty value means no override.
 */
object DfpSettings {
    private const val KEY_GAM_AD_UNIT = "pref_key_gam_ad_unit_override"
    private const val KEY_PREROLL_AD_UNIT = "pref_key_preroll_ad_unit_override"
    private const val KEY_FLCPM = "pref_key_flcpm_override"

    @JvmStatic
    fun getGamAdUnit(): String? = get(KEY_GAM_AD_UNIT)

    @JvmStatic
    fun getPreRollAdUnit(): String? = get(KEY_PREROLL_AD_UNIT)

    @JvmStatic
    fun getFlcpmOverride(): String? = get(KEY_FLCPM)

    /**
     * Each dialog passes onDone through, so the caller can react once the new value is saved.
     */
    fun showGamAdUnitDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "GAM ad unit", KEY_GAM_AD_UNIT, onDone)

    fun showPreRollDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "Pre-roll ad unit", KEY_PREROLL_AD_UNIT, onDone)

    fun showFlcpmDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "FLCPM override", KEY_FLCPM, onDone)

    /**
     * Blank values count as unset too, so a stored string of spaces turns the override off just as
     * a missing key does.
     */
    private fun get(key: String): String? = FlipboardPrefs.getPreferences().getString(key, null)?.takeIf { it.isNotBlank() }
}
