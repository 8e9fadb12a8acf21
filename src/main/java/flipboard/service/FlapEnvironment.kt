/*
 * Reads the server's base URL from the shared settings, with a local default, and lets a debug
 * dialog change it; the manager's server client reads it once, on first use, so a change reaches
 * only clients built later.
 */
package flipboard.service

/** Where the app's server is: the base URL kept in the settings (pref "flap_base_url"). */
object FlapEnvironment {
    const val BASE_URL_KEY = "flap_base_url"
    private const val DEFAULT_BASE_URL = "http://localhost:8080/"

    @JvmStatic
    fun getBaseUrl(): String = FlipboardPrefs.getPreferences().getString(BASE_URL_KEY, null) ?: DEFAULT_BASE_URL

    /** Asks for a new base URL (a blank one goes back to the default), stores it, then runs [onChanged]. */
    fun showBaseUrlDialog(context: android.content.Context, onChanged: () -> Unit) {
        val view = android.view.View.inflate(context, app.res.R.layout.edit_text_dialog, null)
        val input = view.findViewById<android.widget.EditText>(app.res.R.id.edit_text)
        input.setText(getBaseUrl())
        com.google.android.material.dialog.MaterialAlertDialogBuilder(context).setTitle("Flap base URL").setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = input.text.toString().trim()
                val editor = FlipboardPrefs.getPreferences().edit()
                // Removing the key rather than storing an empty string is what lets getBaseUrl
                // fall back to the default.
                if (url.isEmpty()) editor.remove(BASE_URL_KEY) else editor.putString(BASE_URL_KEY, url)
                editor.apply()
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
