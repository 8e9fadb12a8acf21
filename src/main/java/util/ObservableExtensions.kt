/*
 * RxJava 2 extensions that choose threads and end streams with a view or a lifecycle.
 * bindTo(owner) feeds takeUntil a signal that fires on ON_DESTROY. That signal's lifecycle
 * observer is added and removed on the main thread.
 */
package util

import android.view.View
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import reactive.BindTransformer

/**
 * Subscription and upstream work run on RxJava's io pool.
 */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * Values are delivered downstream on the Android main thread.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Ends the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(BindTransformer.forView(view))

/** Ends the stream when [owner] (an activity) is destroyed. */
fun <T : Any> Observable<T>.bindTo(owner: androidx.lifecycle.LifecycleOwner): Observable<T> = takeUntil(
    Observable.create<Unit> { emitter ->
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
        }
        // Lifecycle observers must be added on the main thread, which is why the signal subscribes
        // there.
        owner.lifecycle.addObserver(observer)
        // When takeUntil disposes the signal, the observer is removed again on the main thread
        // through unsubscribeOn, so the lifecycle drops the emitter.
        emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
    }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())
)

/** Hands the values to the main thread; it subscribes at once, so an event bus's events posted after the call are all heard. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = observeOnMain()
