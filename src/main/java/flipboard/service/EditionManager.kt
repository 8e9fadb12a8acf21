/*
 * Holds the editions in a BehaviorSubject, so each new subscriber gets the latest list at once.
 * getEditionUpdates fetches the guide and marks as current the editions that match the stored
 * locale. setCurrentEdition changes the marks in place and emits the same list again. setLanguage
 * and setLocale write the settings, where the system-default marker removes the key.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import util.subscribeOnIo

/**
 * The editions of the content guide and the one the user chose, whose language and locale are kept
 * in the settings ("content_guide_language", "content_guide_locale").
 */
object EditionManager {
    private const val KEY_LANGUAGE = "content_guide_language"
    private const val KEY_LOCALE = "content_guide_locale"
    private const val SYSTEM_DEFAULT = "use_system_default"

    private val editions = BehaviorSubject.create<List<ConfigEdition>>()

    private val prefs get() = FlipboardPrefs.getPreferences()

    /** The editions fetched last, the chosen one marked current. */
    fun getEditions(): List<ConfigEdition> = editions.value.orEmpty()

    fun currentEdition(): ConfigEdition? = getEditions().firstOrNull { it.currentEdition }

    /** The current edition, now and on each change; the editions are fetched on first use. */
    fun observeCurrent(): Observable<ConfigEdition> {
        // A fetch starts only while nothing was ever emitted; its errors are dropped, so the
        // subject stays empty and the next call tries again.
        if (!editions.hasValue()) getEditionUpdates().onErrorResumeNext(Observable.empty()).subscribe()
        // Each list emits at most its first current edition; a list with none emits nothing for
        // that change.
        return editions.flatMap { Observable.fromIterable(it.filter { edition -> edition.currentEdition }.take(1)) }
    }

    fun setLanguage(language: String?) = store(KEY_LANGUAGE, language)

    fun setLocale(locale: String?) = store(KEY_LOCALE, locale)

    /** Marks [edition] as the current one among the editions held. */
    fun setCurrentEdition(edition: ConfigEdition) {
        // Editions that share the chosen one's locale are marked too, so the mark follows the
        // locale rather than the single object.
        getEditions().forEach { it.currentEdition = it === edition || (it.locale != null && it.locale == edition.locale) }
        editions.onNext(getEditions())
    }

    /** Fetches the content guide for the chosen language and locale; its editions replace those held. */
    fun getEditionUpdates(): Observable<ConfigContentGuide> =
        FlipboardManager.instance.flapClient.api.getContentGuideConfig()
            .subscribeOnIo()
            .doOnNext { guide ->
                val locale = prefs.getString(KEY_LOCALE, null)
                val fetched = guide.editions.orEmpty()
                fetched.forEach { it.currentEdition = locale != null && it.locale == locale }
                editions.onNext(fetched)
            }

    private fun store(key: String, value: String?) {
        prefs.edit().apply { if (value == null || value == SYSTEM_DEFAULT) remove(key) else putString(key, value) }.apply()
    }
}
