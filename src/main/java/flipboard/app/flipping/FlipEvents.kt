/*
 * One event bus shared by all flip views: FlipView posts FLIP_STARTED when a turn begins, and
 * views that show pages subscribe through events().
 */
package flipboard.app.flipping

import bus.EventBus
import io.reactivex.Observable

/** What the page turns of the app's flip views tell the views that show pages. */
object FlipEvents {
    enum class Message { FLIP_STARTED }

    /** A page turn of a flip view, or its [type] of news. */
    class Event(val type: Message)

    private val bus = EventBus<Event>()

    fun events(): Observable<Event> = bus.events()

    fun post(type: Message) = bus.post(Event(type))
}
