package flipboard.app.flipping

import bus.EventBus
import io.reactivex.Observable

/** The turns of the flip view's pages, for the views that stop what they do while a page turns. */
object FlipEvents {
    enum class Type { FLIP_STARTED, FLIP_FINISHED }

    /** [Type], under the name the storyboard gives it. */
    object Message {
        val FLIP_STARTED = Type.FLIP_STARTED
        val FLIP_FINISHED = Type.FLIP_FINISHED
    }

    class Event(val type: Type)

    private val bus = EventBus<Event>()

    fun post(type: Type) {
        bus.post(Event(type))
    }

    fun events(): Observable<Event> = bus.events()
}
