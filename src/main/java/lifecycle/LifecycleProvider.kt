package lifecycle

import io.reactivex.Observable

/** Something with a lifecycle (an activity, a fragment) that reports its lifecycle events. */
interface LifecycleProvider<E : Any> {
    fun lifecycle(): Observable<E>
}
