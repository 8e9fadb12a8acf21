/*
 * Keeps one registry per Application in a companion map, made on the first call to of; each
 * registry holds its subscribers in a set.
 */
package te

import android.app.Application

/** The subscribers showing data while the app runs, one registry for the application. */
class SubscriberRegistry private constructor() {
    /**
     * A linked set keeps registration order, and registering the same subscriber twice adds
     * nothing.
     */
    private val subscribers = LinkedHashSet<Subscriber>()

    fun register(subscriber: Subscriber) {
        subscribers.add(subscriber)
    }

    fun unregister(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    companion object {
        private val registries = HashMap<Application, SubscriberRegistry>()

        @JvmStatic
        fun of(application: Application): SubscriberRegistry = registries.getOrPut(application) { SubscriberRegistry() }
    }
}
