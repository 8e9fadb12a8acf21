/*
 * Keeps the ad server's debug overrides in the shared settings, with the same getter-and-dialog
 * pairs as DfpSettings, and defines showOverrideDialog, through which both objects edit a key.
 */
package flipboard.service

import android.content.Context
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Debug overrides for the ad server (Flint): its base URL, and an ad or order to serve instead
 * of the chosen ones. Kept in the settings; an empty value means no override.
 */
object FlintOverrides {
    private const val KEY_BASE_URL = "pref_key_flint_base_url"
    private const val KEY_AD_OVERRIDE = "pref_key_flint_ad_override"
    private const val KEY_ORDER_OVERRIDE = "pref_key_flint_order_override"
    /** The ad stand-in (standin.FlintServer) on this machine; a test or the debug setting points it elsewhere. */
    private const val DEFAULT_BASE_URL = "http://localhost:8081/"

    /**
     * Unlike the other getters, this one always has a value: an unset or blank setting yields the
     * local default.
     */
    @JvmStatic
    fun getFlintBaseUrl(): String = get(KEY_BASE_URL) ?: DEFAULT_BASE_URL

    /** Ad ids to serve in turn, separated by commas. */
    @JvmStatic
    fun getAdOverride(): String? = get(KEY_AD_OVERRIDE)

    @JvmStatic
    fun getOrderOverride(): String? = get(KEY_ORDER_OVERRIDE)

    fun showFlintBaseUrlDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "Flint base URL", KEY_BASE_URL, onDone)

    fun showAdOverrideDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "Ad override", KEY_AD_OVERRIDE, onDone)

    fun showOrderOverrideDialog(context: Context, onDone: () -> Unit) = showOverrideDialog(context, "Order override", KEY_ORDER_OVERRIDE, onDone)

    private fun get(key: String): String? = FlipboardPrefs.getPreferences().getString(key, null)?.takeIf { it.isNotBlank() }
}

/** Asks for the text of the override kept under [key]; an empty text removes it. [onDone] runs once it is saved. */
internal fun showOverrideDialog(context: Context, title: String, key: String, onDone: () -> Unit) {
    val prefs = FlipboardPrefs.getPreferences()
    // The field starts with the stored text, or empty when the key is unset, so OK without edits
    // keeps the value.
    val input = EditText(context).apply { setText(prefs.getString(key, "")) }
    MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val text = input.text.toString().trim()
            // Trimmed first, so a field of spaces removes the key just as an empty one does.
            prefs.edit().apply { if (text.isEmpty()) remove(key) else putString(key, text) }.apply()
            // Runs only after OK, when apply has already put the value in memory, so onDone reads
            // the new one; Cancel closes the dialog without calling it.
            onDone()
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
