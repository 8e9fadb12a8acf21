package flipboard.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.FlapServer
import java.io.File
import java.net.URL

/** Text and images shared from another app, through the manifest's SEND filter, into one of the user's magazines. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private lateinit var server: FlapServer
    private var opened: ActivityController<ShareActivity>? = null

    @Before
    fun signInToTheStandIn() {
        server = startApp()
        signIn()
    }

    @After
    fun closeAndStopServer() {
        opened?.destroy()
        server.stop()
    }

    /** Shares [send] from another app and picks the user's magazine "Links" in the sheet; gives the magazine's feed on the server. */
    private fun shareIntoAMagazine(send: Intent): () -> String {
        val magazine = FlipboardManager.instance.flapClient.api.createMagazine("Links", null, "public").blockingFirst().magazine!!
        FlipboardManager.instance.user.addMagazine(magazine)
        send.setPackage(RuntimeEnvironment.getApplication().packageName)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(send, 0)!!.activityInfo.name
        opened = Robolectric.buildActivity(Class.forName(target) as Class<ShareActivity>, send).setup()
        val activity = opened!!.get()
        settle { find(activity.window.decorView, "Links") != null }

        find(activity.window.decorView, "Links")!!.performClick()
        return { URL("${server.baseUrl}v1/users/updateFeed/1001?sections=${magazine.remoteid}").readText() }
    }

    @Test
    fun sharedTextLandsInTheChosenMagazine() {
        val feed = shareIntoAMagazine(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a look https://news.example.com/river"))
        settle { "news.example.com/river" in feed() }

        assertTrue("\"sourceURL\":\"https://news.example.com/river\"" in feed())
    }

    @Test
    fun aSharedImageIsUploadedAfterTheStoragePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val image = File.createTempFile("shared", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val feed = shareIntoAMagazine(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)))
        settle { "v1/images/" in feed() }

        val uploaded = Regex("\"sourceURL\":\"([^\"]+)\"").find(feed())!!.groupValues[1]
        assertTrue(URL(uploaded).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
