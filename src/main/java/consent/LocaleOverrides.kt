/*
 * Reads and sets the developer locale override stored under ContextLocalizer.LOCALE_KEY. Display
 * helpers report the override and the system locale. The picker dialog lists the device's locales
 * and stores the chosen language tag, or removes it to follow the system.
 */
package consent

import android.content.Context
import android.content.res.Resources
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardPrefs
import platform.ContextLocalizer
import java.util.Locale

/** The developer override of the app's locale: a language tag in pref [ContextLocalizer.LOCALE_KEY], applied at the next start. */
object LocaleOverrides {
    private fun overrideTag(): String? = FlipboardPrefs.getPreferences().getString(ContextLocalizer.LOCALE_KEY, null)

    /**
     * Resources.getSystem() reflects the device settings, not any locale applied to the app, and
     * the first of its locales is used.
     */
    private fun systemLocale(): Locale = Resources.getSystem().configuration.locales[0]

    /** The overriding locale, else the system's. */
    fun getCurrentLocale(): Locale = overrideTag()?.let(Locale::forLanguageTag) ?: systemLocale()

    /**
     * Null when no override is stored.
     */
    fun getOverrideDisplayName(): String? = overrideTag()?.let { Locale.forLanguageTag(it).displayName }

    fun getSystemDisplayName(): String = systemLocale().displayName

    /** Lists the device's locales after "follow the system"; a pick is stored, then [onPicked] runs. */
    fun showLocaleDialog(context: Context, onPicked: () -> Unit) {
        // Only locales with a country and no variant are listed, sorted by display name.
        val locales = Locale.getAvailableLocales().filter { it.country.isNotEmpty() && it.variant.isEmpty() }.sortedBy { it.displayName }
        val names = arrayOf("(Follow system locale)") + locales.map { it.displayName }
        MaterialAlertDialogBuilder(context)
            .setTitle("Locale Override")
            .setItems(names) { _, which ->
                val editor = FlipboardPrefs.getPreferences().edit()
                // Entry 0 is "follow system", so list entries are shifted by one. For example,
                // which = 3 picks locales[2].
                if (which == 0) editor.remove(ContextLocalizer.LOCALE_KEY) else editor.putString(ContextLocalizer.LOCALE_KEY, locales[which - 1].toLanguageTag())
                editor.apply()
                // onPicked runs after apply, when the preference is already updated in memory.
                onPicked()
            }
            .show()
    }
}
