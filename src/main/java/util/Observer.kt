/*
 * A callback for typed notifications: an observable T sends message M with an optional argument A.
 */
package util

/** Told of each message [M] (with its argument [A]) that an observable [T] sends. */
interface Observer<T, M, A> {
    /**
     * arg is null when the message carries nothing.
     */
    fun onNotify(observable: T, msg: M, arg: A?)
}
