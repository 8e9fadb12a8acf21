/*
 * Starting the application under Robolectric should set up the manager and crash reporting. One
 * test reads the installation id, builds a second manager as the next start would, and expects the
 * shared instance to give back the same id. The other expects App Center to be configured with
 * Crashes turned on.
 */
package flipboard.app

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlipboardApplicationTest {

    @Test
    fun startMakesTheManagerWhichKeepsOneInstallationIdAcrossRestarts() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is FlipboardApplication)
        assertTrue(FlipboardManager.isInitialized)
        val installationId = FlipboardManager(application).getInstallationId()

        FlipboardManager(application) // the next start of the app

        assertEquals(installationId, FlipboardManager.instance.getInstallationId())
    }

    @Test
    fun startTurnsOnCrashReports() {
        // Getting the application is all this test does before asserting.
        RuntimeEnvironment.getApplication()
        assertTrue(AppCenter.isConfigured())
        assertTrue(Crashes.isEnabled().get())
    }
}
