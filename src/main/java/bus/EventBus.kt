/*
 * A thin RxJava bus that delivers posted events to current subscribers.
 */
package bus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** Events of type [T] posted from any thread, handed to whoever subscribes to [events] at the time. */
class EventBus<T : Any> {
    /**
     * toSerialized serializes onNext calls made from several threads. A PublishSubject replays
     * nothing, so events posted before a subscription are lost to that subscriber.
     */
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    /**
     * Exposed as an Observable, so holders of the stream cannot post to it.
     */
    fun events(): Observable<T> = subject
}
