/*
 * Checks two things: usage events reach the server, and an event submitted while the server is
 * down reaches a new server once the network callbacks report a network as available. Only events
 * whose type starts with t- are counted, so the app's own events do not disturb the comparisons.
 */
package usage

import android.net.ConnectivityManager
import flipboard.activities.StandInApp
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class UsageManagerTest {
    @get:Rule val app = StandInApp(signedIn = false)

    /** The types of the test's events (type "t-...") that reached the server. */
    private fun awaitEvents(server: FlapServer, count: Int): List<String> {
        val sent = { synchronized(server.usageEvents) { server.usageEvents.mapNotNull { it["event_data"]?.asJsonObject?.get("type")?.asString?.takeIf { t -> t.startsWith("t-") } } } }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s. On timeout it returns the shorter list, so the
        // assertion shows what did arrive.
        while (sent().size < count && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return sent()
    }

    private fun submit(type: String) = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit()

    @Test
    fun eventsReachTheServerAndThoseKeptWhileItIsDownGoWhenTheConnectionReturns() {
        val transferred = UsageManager.instance.bytesTransferred.get() // the manager is made once per process, and earlier tests' uploads count
        submit("t-up")
        assertEquals(listOf("t-up"), awaitEvents(app.server, 1))
        val answered = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the counter to move past the value read above, so the t-up upload
        // is counted before the server is stopped.
        while (UsageManager.instance.bytesTransferred.get() == transferred && System.currentTimeMillis() < answered) Thread.sleep(50)

        app.server.stop()
        submit("t-while-down")
        // Leaves 3 s for the event to be handled while nothing answers at the old base URL.
        Thread.sleep(3_000)

        app.server = FlapServer.start()
        FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, app.server.baseUrl).commit()
        // the system tells the app that the device is online again
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // Only t-while-down is expected here, since t-up was sent to the server that was stopped.
        assertEquals(listOf("t-while-down"), awaitEvents(app.server, 1))
    }
}
