/*
 * Declares the success and failure callback type for one-shot server requests.
 */
package flipboard.service

/** Callbacks for a request to the server that answers once. */
object ServiceCallbacks {
    abstract class Callback<T> {
        abstract fun onSuccess(result: T)
        abstract fun onFailure(message: String)
    }
}
