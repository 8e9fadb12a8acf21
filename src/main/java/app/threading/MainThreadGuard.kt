/*
 * Off the main looper, reports an IllegalStateException naming the current thread to the observer
 * and returns false.
 */
package app.threading

import android.os.Looper
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

fun checkMainThread(observer: Observer<*>): Boolean {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        // Observer contract: onSubscribe precedes onError.
        observer.onSubscribe(Disposables.empty())
        val errorMessage = "Expected to be called on the main thread but was " + Thread.currentThread().name
        observer.onError(IllegalStateException(errorMessage))
        return false
    }
    return true
}
