/*
 * Provides named loggers that write to the Android log under the "flip" tag, in pieces of at most
 * 2048 characters. Each logger's enabled state is saved in the "logs" SharedPreferences, where
 * only enabled names are stored as keys. The registry of named loggers is filled from those keys
 * the first time it is used. initialize(context) must run before setEnabled, getLogger,
 * getOrCreate or getLoggerNames touch logPrefs, because logPrefs is lateinit. Loading the
 * companion also installs a process-wide uncaught-exception handler that reports the crash and
 * then hands it on to the previous handler.
 */
package app.ads

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import androidx.collection.ArrayMap
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import util.ObservableUtils
import util.StringFormatter
import java.io.IOException
import java.util.Collections

class FlipLogger(val name: String, private var isEnabled: Boolean) {

    fun debug(format: String, vararg args: Any?) = logInternal(LogLevel.DEBUG, format, *args)

    fun debugThrowable(t: Throwable) = debug("%-E", t)

    fun error(format: String, vararg args: Any?) = logInternal(LogLevel.ERROR, format, *args)

    fun errorThrowable(t: Throwable) = error("%-E", t)

    fun info(format: String, vararg args: Any?) = logInternal(LogLevel.INFO, format, *args)

    fun isEnabled() = isEnabled

    fun setEnabled(enabled: Boolean) {
        // Nothing happens when the state is unchanged, so repeated calls neither rewrite
        // preferences nor log a status line.
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled
            val prefs = logPrefs
            val editor = prefs.edit()
            // An enabled logger is kept as a key and a disabled one is removed. The preference key
            // set therefore equals the enabled names, which the registry later reads back as
            // enabled loggers.
            if (enabled) {
                editor.putBoolean(name, true)
            } else {
                editor.remove(name)
            }
            editor.apply()
            val changeMessage = StringFormatter.format("%s: logging %s", name, if(isEnabled) "on" else "off")
            // This goes through writeLogs and not logInternal, so "logging off" is still printed
            // even though isEnabled is already false.
            writeLogs(LogLevel.DEBUG, changeMessage)
        }
    }

    fun warn(format: String, vararg args: Any?) = logInternal(LogLevel.WARN, format, *args)

    fun warnThrowable(t: Throwable) = warn("%-e", t)

    @Synchronized
    private fun logInternal(level: LogLevel, format: String, vararg args: Any?) {
        // Disabled loggers drop the call before any formatting. Lines from the logger named "main"
        // are not prefixed; a logger "net" gets "net: " in front of its message.
        if (isEnabled) {
            var message = StringFormatter.format(format, *args)
            if (name != "main") {
                message = StringFormatter.format("%s: %s", name, message)
            }
            writeLogs(level, message)
        }
    }

    companion object {
        const val TAG_PREFIX = "flip"
        @JvmField
        val MAIN = FlipLogger("main", true)
        private val INTERNAL = FlipLogger("internal", false)
        /**
         * Captured before init replaces it, so crashes still reach the previous handler (Android
         * always has one; a plain JVM, such as the Robolectric host, may have none).
         */
        private val defaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        // Loggers enabled in the saved preferences are created on first use
        private val loggerMap = lazy {
            val map = ArrayMap<String, FlipLogger>()
            for (key in logPrefs.all.keys) {
                val logger = FlipLogger(key, true)
                map[logger.name] = logger
            }
            map
        }
        @Suppress("LateinitUsage")
        lateinit var logPrefs: SharedPreferences

        init {
            // Property initializers and init blocks run in textual order. defaultExceptionHandler
            // has therefore already captured the previous handler before this line replaces it.
            Thread.setDefaultUncaughtExceptionHandler(::reportUncaught)
        }

        private fun reportUncaught(thread: Thread, e: Throwable) {
            // Each reporting step is wrapped on its own, so a failure in either still lets the
            // crash reach the previous handler.
            try {
                CrashReporter.onUncaughtException(thread, e)
            } catch (e1: Throwable) {
                // Ignore
            }

            try {
                HappyUserTracker.recordCrash()
            } catch (e1: Throwable) {
                // Ignore
            }

            defaultExceptionHandler?.uncaughtException(thread, e)
        }

        @JvmStatic
        fun maskTail(visibleCharacters: Int, original: String?): String {
            if (original == null) {
                return "n/a"
            }
            val visibleSection = if (original.length > visibleCharacters) {
                original.substring(original.length - visibleCharacters, original.length)
            } else {
                original
            }
            val prefix = if (original.length > visibleCharacters) "****" else "*"
            return "$prefix$visibleSection"
        }

        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any?) {
            val fullMessage = StringFormatter.format(format, *args)
            val fullMessageLength = fullMessage.length
            val chunkLength = 2048
            var index = 0
            // For example, a 5000-character message is written as pieces 0–2048, 2048–4096 and
            // 4096–5000; an empty message writes nothing.
            while (index < fullMessageLength) {
                val breakIndex = Math.min(chunkLength, fullMessageLength - index) + index
                val chunkMessage = fullMessage.substring(index, breakIndex)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", chunkMessage)
                    LogLevel.INFO -> Log.i("flipapi", chunkMessage)
                    LogLevel.WARN -> Log.w("flipapi", chunkMessage)
                    LogLevel.ERROR -> Log.e("flipapi", chunkMessage)
                }
                index = breakIndex
            }
        }

        @JvmStatic
        @Synchronized
        fun getLogger(name: String) = getOrCreate(name)

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        fun getInternalLogger(): FlipLogger {
            return INTERNAL
        }

        private fun getLoggerMap(): ArrayMap<String, FlipLogger> {
            return loggerMap.value
        }

        fun getTag(): String {
            return TAG_PREFIX
        }

        @Synchronized
        fun getOrCreate(name: String, enabled: Boolean = false): FlipLogger {
            var instance = getLoggerMap()[name]
            if (instance == null) {
                instance = FlipLogger(name, enabled)
                getLoggerMap()[name] = instance
            }
            return instance
        }

        @Synchronized
        fun getLoggerNames(): Collection<String> {
            // A sorted copy is returned, so callers cannot change the registry's keys through it.
            val names = getLoggerMap().keys.toMutableList()
            Collections.sort(names)
            return names
        }

        /**
         * Uses the same 2048-character chunking as log, under the "flip" tag, and ignores the
         * enabled flag.
         */
        fun writeLogs(level: LogLevel, message: String) {
            val chunkSize = 2048
            var index = 0
            while (index < message.length) {
                val nextIndex = Math.min(chunkSize, message.length - index) + index
                when (level) {
                    LogLevel.DEBUG -> android.util.Log.d(getTag(), message.substring(index, nextIndex))
                    LogLevel.INFO -> android.util.Log.i(getTag(), message.substring(index, nextIndex))
                    LogLevel.WARN -> android.util.Log.w(getTag(), message.substring(index, nextIndex))
                    LogLevel.ERROR -> android.util.Log.e(getTag(), message.substring(index, nextIndex))
                }
                index = nextIndex
            }
        }

        fun scheduleTrim(): Disposable {
            return ObservableUtils.subscribeOnIo(Observable.empty<Any>())
                .doOnComplete {
                    getLoggerMap().size
                }
                .subscribe()
        }

        fun readLogcatDump(): String? {
            return try {
                // Dumps the last 500 log lines of this process in threadtime format and exits.
                // readText then blocks until the output stream ends; an IOException yields null.
                val process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=${Process.myPid()}")
                val logcatDump = process.inputStream.reader().readText()
                logcatDump
            } catch (e: IOException) {
                null
            }
        }

        /** Made on first use: the saved logger settings are read only once initialize has run. */
        val HOME_CAROUSEL_ACTIVITY by lazy { getOrCreate("homeCarousel") }
    }

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /* Lazy forms: the message is built only while the logger is enabled. */
    inline fun d(message: () -> String) {
        // The lambda is inlined and only invoked while enabled, so a costly message costs nothing
        // when logging is off.
        if (isEnabled()) debug("%s", message())
    }

    inline fun d(t: Throwable?, message: () -> String) {
        // When t is null an empty string is appended, leaving a trailing space after the message.
        if (isEnabled()) debug("%s %s", message(), t?.toString() ?: "")
    }

    inline fun i(t: Throwable?, message: () -> String) {
        if (isEnabled()) info("%s %s", message(), t?.toString() ?: "")
    }

    /** Logs [message] (with [t], if any) at debug level while this log is enabled. */
    fun d(message: String, t: Throwable? = null) = d(t) { message }
}

/* The forms the paginator reads the logger's companion by: the main logger and the tag of its lines. */
val FlipLogger.Companion.main: FlipLogger get() = FlipLogger.MAIN
/**
 * Always "flip", the same tag writeLogs uses.
 */
val FlipLogger.Companion.tag: String get() = FlipLogger.getTag()
