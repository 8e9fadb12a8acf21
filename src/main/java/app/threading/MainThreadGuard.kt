package app.threading

import android.os.Looper
import rk.r_2
import sk.b_2

/**
 * Returns false and reports an IllegalStateException to the observer when not on the main looper
 * thread.
 */
fun checkMainThread(observer: r_2<*>): Boolean {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        observer.c(b_2.b())
        val errorMessage = "Expected to be called on the main thread but was " + Thread.currentThread().name
        observer.b(IllegalStateException(errorMessage))
        return false
    }
    return true
}
