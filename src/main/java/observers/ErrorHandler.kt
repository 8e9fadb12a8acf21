package observers

import app.ads.FlipLogger
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** An observer that only logs the error that ends a stream; subclasses take the values. */
open class ErrorHandler<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(value: T) {}

    override fun onError(e: Throwable) {
        FlipLogger.MAIN.errorThrowable(e)
    }

    override fun onComplete() {}
}
