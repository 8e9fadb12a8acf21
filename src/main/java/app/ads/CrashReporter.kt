package app.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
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

/** [logNonFatal] under the name the flip view's pages report by. */
fun report(throwable: Throwable, extraInfo: String? = null) = logNonFatal(throwable, extraInfo)

/** Records an exception that no code caught, before the process goes down. */
fun onUncaughtException(thread: Thread, throwable: Throwable) = logNonFatal(throwable, "uncaught on ${thread.name}")
}
