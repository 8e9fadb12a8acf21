package util

import android.view.View
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import reactive.BindTransformer

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Ends the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(BindTransformer.forView(view))
