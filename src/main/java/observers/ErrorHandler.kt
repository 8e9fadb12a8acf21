package observers

import app.ads.FlipLogger
import io.reactivex.observers.DisposableObserver

/**
 * An observer that only logs the error that ends a stream; subclasses take the values. It is also
 * the stream's Disposable, as subscribeWith hands it back.
 */
open class ErrorHandler<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {}

    override fun onError(e: Throwable) {
        FlipLogger.MAIN.errorThrowable(e)
    }

    override fun onComplete() {}
}
