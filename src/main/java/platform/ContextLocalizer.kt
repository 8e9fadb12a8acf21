package platform

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/** Applies the locale chosen in the app's settings (pref "locale_override", a language tag) over the system's. */
object ContextLocalizer {

    @JvmStatic
    fun applyLocale(context: Context, preferences: SharedPreferences): Context {
        val tag = preferences.getString("locale_override", null) ?: return context
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
