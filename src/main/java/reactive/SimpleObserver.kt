package reactive

import io.reactivex.MaybeObserver
import observers.ErrorHandler

/** Subscribes to a stream for its side effects only; an error that ends it is logged. */
open class SimpleObserver<T : Any> : ErrorHandler<T>(), MaybeObserver<T> {
    override fun onSuccess(value: T) {}
}
