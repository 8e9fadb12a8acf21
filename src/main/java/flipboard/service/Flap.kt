/*
 * A namespace for the callback type that server calls report through.
 */
package flipboard.service

/** Callbacks of calls to the app's server. */
object Flap {
    /** Hears the [result] of a call, or why it failed. */
    interface TypedResultObserver<T> {
        fun notifySuccess(result: T)

        fun notifyFailure(errorMessage: String?)
    }
}
