package app.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Logs a non-fatal [throwable] with optional [extraInfo], showing event as non-fatal in Crashlytics.
 */
fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    FirebaseCrashlytics.getInstance().apply {
        // The key is set before the exception is recorded so the report carries it.
        extraInfo?.run { setCustomKey("extraInfo", this) }
        recordException(throwable)
    }
}
