// Stand-in for the push service's registration (Firebase Cloud Messaging can't be reached here):
// it keeps whether the app asked to register, and gets no token.
package platform

import android.content.Context

object PushRegistrar {
    var isRegistered = false
        private set

    fun register(context: Context) {
        isRegistered = true
    }
}
