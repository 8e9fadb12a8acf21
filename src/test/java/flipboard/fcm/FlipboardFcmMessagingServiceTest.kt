/*
 * Feeds a push message with a title, text and section id straight into the messaging service and
 * checks what it posts. It expects exactly one notification with the message as its content text,
 * and a content intent that opens the section by carrying its id as extra_section_id.
 */
package flipboard.fcm

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlipboardFcmMessagingServiceTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aPushMessagePostsANotificationThatOpensItsSection() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(
            "title" to "Science", "message" to "A comet comes back", "sectionid" to "flipboard/topic/science")).build())
        val manager = shadowOf(service.getSystemService(NotificationManager::class.java))
        // The test polls until a notification appears instead of checking right after
        // onMessageReceived returns.
        settle { manager.allNotifications.isNotEmpty() }

        val notification = manager.allNotifications.single()
        assertEquals("A comet comes back", shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("flipboard/topic/science", open.getStringExtra("extra_section_id"))
    }

}
