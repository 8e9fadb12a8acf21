/*
 * Hands Firebase messaging callbacks to FlipboardFcmHandler: new tokens pass straight through,
 * while each message's data map is handled later on the main looper.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer
import push.FlipboardFcmHandler

class FlipboardFcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val service = this
        // Firebase calls onMessageReceived off the main thread, so the post moves all handling
        // onto the main looper.
        Handler(Looper.getMainLooper()).post {
            processMessage(service, message)
        }
    }

    override fun onNewToken(token: String) {
        FlipboardFcmHandler.registerToken(token)
    }

    private fun processMessage(service: FlipboardFcmMessagingService, message: RemoteMessage) {
        // Runs for every message, before handleData, so the handler never sees an uninitialized
        // core.
        CoreInitializer.initialize(service)
        FlipboardFcmHandler.handleData(service, message.data)
    }
}
