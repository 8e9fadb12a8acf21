/*
 * Holds one process-wide Logger, null until some code assigns it.
 */
package logging

object LoggerHolder {
    interface Logger {
        fun logMessage(message: String)
        fun reportError(ex: Throwable, message: String)
    }

    @Volatile
    var logger: Logger? = null
}
