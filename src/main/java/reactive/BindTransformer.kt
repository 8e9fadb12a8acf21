package reactive

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/** Ends a stream once its view is detached from the window, so no result reaches a view that is gone. */
class BindTransformer<T : Any> private constructor(private val detached: Observable<Any>) :
    ObservableTransformer<T, T>, MaybeTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.takeUntil(detached)

    override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(detached.firstElement())

    companion object {
        @JvmStatic
        fun <T : Any> forView(view: View): BindTransformer<T> =
            BindTransformer(RxView.detaches(view).subscribeOn(AndroidSchedulers.mainThread())) // views are watched on the main thread
    }
}
