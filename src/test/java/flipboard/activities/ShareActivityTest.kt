/*
 * Tests of sharing from another app: an ACTION_SEND intent is resolved through the package manager
 * to whichever activity of the app's manifest takes it, and that activity is built. share waits
 * for the magazine sheet. pickTheMagazine then taps the magazine and returns a function that
 * fetches that magazine's feed from the server, so each poll reads it fresh. share must run before
 * pickTheMagazine, and every built screen goes into app.screens so the rule destroys it
 * afterwards.
 */
package flipboard.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.gui.FLMentionEditText
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import java.io.File
import java.net.URL

/** Text and images shared from another app, through the manifest's SEND filter, into one of the user's magazines. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule val app = StandInApp()

    /** Shares [send] from another app; the sheet lists the magazine the user had on the server when signing in. */
    private fun share(send: Intent): ShareActivity {
        // Restricting the intent to the app's own package keeps resolution from landing on another
        // handler. The !! on the next line fails if no filter in the manifest matches.
        send.setPackage(RuntimeEnvironment.getApplication().packageName)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(send, 0)!!.activityInfo.name
        // The class comes from the resolved activity's name, so the test follows whatever the
        // manifest declares.
        val activity = Robolectric.buildActivity(Class.forName(target) as Class<ShareActivity>, send).also { app.screens += it }.setup().get()
        settle { find(activity.window.decorView, "Things to Read Later") != null }
        return activity
    }

    /** Picks the magazine in the sheet; gives its feed on the server. */
    private fun pickTheMagazine(activity: ShareActivity): () -> String {
        find(activity.window.decorView, "Things to Read Later")!!.performClick()
        // single() fails unless the user has exactly one magazine.
        val magazine = FlipboardManager.instance.user.magazines.single()
        // The feed of user 1001 for the magazine's remoteid, read anew on every call.
        return { URL("${app.server.baseUrl}v1/users/updateFeed/1001?sections=${magazine.remoteid}").readText() }
    }

    @Test
    fun sharedTextLandsInTheChosenMagazineWithTheUserMentionedInTheCaption() {
        val activity = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a look https://news.example.com/river"))
        val caption = activity.findViewById<FLMentionEditText>(R.id.caption_edit_text)
        // Typing "@wal" starts the mention lookup shown in a list popup.
        caption.setText("For you, @wal")
        // Null while no popup exists, it is not showing, or its first item is not a
        // SearchResultItem.
        val offered = { ShadowListPopupWindow.getLatestListPopupWindow()?.takeIf { it.isShowing }?.listView?.adapter?.getItem(0) as? SearchResultItem }
        settle { offered()?.title == "Walt Writer" }
        // Picking item 0 replaces the partial "@wal" with the full name.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        assertEquals("For you, @Walt Writer", caption.getStrippedText())

        val feed = pickTheMagazine(activity)
        settle { "news.example.com/river" in feed() }
        // The feed is JSON text, so the shared link is checked as its sourceURL field.
        assertTrue("\"sourceURL\":\"https://news.example.com/river\"" in feed())
        // The mention is saved with the mentioned user's id 1002 next to the name.
        assertTrue("\"userID\":\"1002\",\"title\":\"Walt Writer\"" in feed())
    }

    @Test
    fun aSharedImageIsUploadedAfterTheStoragePermission() {
        // The permission is granted before sharing, so the upload proceeds without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A three-byte file is enough for the upload to be compared byte for byte below.
        val image = File.createTempFile("shared", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val feed = pickTheMagazine(share(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))))
        // An item pointing under v1/images/ shows the upload finished and was added to the
        // magazine.
        settle { "v1/images/" in feed() }

        // The first sourceURL in the feed is the uploaded image's address.
        val uploaded = Regex("\"sourceURL\":\"([^\"]+)\"").find(feed())!!.groupValues[1]
        // Reading the address back returns the same three bytes.
        assertTrue(URL(uploaded).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
