package usage

import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class UsageManagerTest {

    private fun pointAt(server: FlapServer) =
        FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, server.baseUrl).commit()

    private fun awaitEvents(server: FlapServer, count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(server.usageEvents) { server.usageEvents.size } < count && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return synchronized(server.usageEvents) { server.usageEvents.map { it["event_action"].asString } }
    }

    @Test
    fun eventsReachTheServerAndAreKeptWhileItIsDown() {
        val application = RuntimeEnvironment.getApplication()
        FlipboardManager(application)
        var server = FlapServer.start()
        pointAt(server)
        UsageEvent.setUsageManager(UsageManager(application, FlipboardManager.instance.flapClient.httpClient))

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).submit()
        assertEquals(listOf("enter"), awaitEvents(server, 1))
        val answered = System.currentTimeMillis() + 10_000
        while (UsageManager.instance.bytesTransferred.get() == 0L && System.currentTimeMillis() < answered) Thread.sleep(50)

        server.stop()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "while_down").submit()
        Thread.sleep(3_000)

        server = FlapServer.start()
        pointAt(server)
        UsageManager.instance.networkBecameAvailable()
        assertEquals(listOf("enter"), awaitEvents(server, 1))
        assertEquals("while_down", server.usageEvents.single()["event_data"].asJsonObject["type"].asString)
        server.stop()
    }
}
