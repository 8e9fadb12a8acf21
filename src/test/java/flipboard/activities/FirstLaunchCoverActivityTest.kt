/*
 * Follows the first-launch reminder. LaunchActivity without an account schedules an alarm, and
 * firing its PendingIntent posts one notification. That notification's content intent opens
 * FirstLaunchCoverActivity, which removes the notification, and its continue button leads on to
 * TopicPickerActivity.
 */
package flipboard.activities

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import app.res.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstLaunchCoverActivityTest {
    @get:Rule val app = StandInApp(signedIn = false)

    @Test
    fun theReminderSetAtAStartWithoutAccountOpensTheCoverWhichContinuesToTheTopicPicker() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Robolectric never fires alarms, so the scheduled operation is sent by hand, and idle
        // runs the work it posts.
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send() // as the alarm goes off
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        val coverIntent = shadowOf(notifications[0].contentIntent).savedIntent

        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, coverIntent).setup().get()
        // Opening the cover removes the reminder notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        cover.findViewById<android.view.View>(R.id.splash_continue_button).performClick()

        // Drains every intent the cover started, since the button may start more than one screen.
        // The list becomes the failure message.
        val started = generateSequence { shadowOf(cover).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), TopicPickerActivity::class.java.name in started)
    }
}
