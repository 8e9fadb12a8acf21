package platform

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/** Applies the locale chosen in the app's settings (pref [LOCALE_KEY], a language tag) over the system's. */
object ContextLocalizer {
    const val LOCALE_KEY = "locale_override"

    @JvmStatic
    fun applyLocale(context: Context, preferences: SharedPreferences): Context {
        val tag = preferences.getString(LOCALE_KEY, null) ?: return context
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
