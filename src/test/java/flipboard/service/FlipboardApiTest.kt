/*
 * Runs the app's API client against a FlapServer that is started afresh before each test and
 * stopped after it. The tests cover sign-in with a right and a wrong password, paging a feed by
 * the key each page returns, and a reply that then appears among the item's comments. Every call
 * is made synchronous with blockingFirst or blockingSingle.
 */
package flipboard.service

import flipboard.model.FeedItem
import json.JsonParsers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class FlipboardApiTest {
    private lateinit var server: FlapServer

    @Before
    fun pointTheAppAtTheStandIn() {
        server = FlapServer.start()
        FlipboardManager(RuntimeEnvironment.getApplication())
        // commit writes the preference before it returns, and this runs in @Before, ahead of every
        // api call the tests make.
        FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, server.baseUrl).commit()
    }

    @After
    fun stop() = server.stop()

    /**
     * A getter, so FlipboardManager.instance and its client are looked up anew on every use rather
     * than captured once.
     */
    private val api get() = FlipboardManager.instance.flapClient.api

    @Test
    fun signsInWithEmailAndPasswordAndRefusesAWrongPassword() {
        val user = api.loginWithCredentials("reader@example.com", "correct horse", false).blockingFirst()
        assertTrue(user.success)
        assertEquals(1001L, user.userid)

        val refused = api.loginWithCredentials("reader@example.com", "wrong", false).blockingFirst()
        assertFalse(refused.success)
        assertEquals("Wrong password", refused.errormessage)
    }

    @Test
    fun aFeedPageComesBackAndTheNextPageFollows() {
        val first = page(null)
        assertEquals(listOf("cs-1", "cs-2", "cs-3"), first.filter { it.type != "metadata" }.map { it.id })
        // The last item of a page carries eos and the key for the next page. Items of type
        // metadata are filtered out before the story ids are compared.
        assertTrue(first.last().eos)

        val second = page(first.last().pageKey)
        assertEquals(listOf("cs-4", "cs-5"), second.filter { it.type != "metadata" }.map { it.id })
        // No key after cs-4 and cs-5, so no third page is asked for.
        assertNull(second.last().pageKey)
    }

    @Test
    fun aReplyShowsInTheItemsComments() {
        // The login result is set as the current user before replying, and the reply's commentary
        // is later expected to carry userid 1001.
        FlipboardManager.instance.setUserFromInfo(api.loginWithCredentials("reader@example.com", "correct horse", false).blockingFirst())
        assertTrue(api.replyToComment("cs-2", "Lovely stalls", null, null, false).blockingFirst().success)

        val comments = api.getComments("cs-2").blockingFirst().items[0].commentary
        assertEquals(listOf("Lovely stalls"), comments.filter { it.isComment }.map { it.text })
        // The first commentary entry is taken before any filter and must belong to user 1001 from
        // the login; userid is a String here.
        assertEquals("1001", comments[0].userid)
    }

    private fun page(pageKey: String?): List<FeedItem> {
        val body = api.updateFeedPage("auth/flipboard/coverstories", 3, pageKey, false).blockingSingle()
        // The body is streamed into FeedItems and read to the end, and use closes the parser
        // afterwards.
        return JsonParsers.gson(body.charStream(), FeedItem::class.java).use { it.asSequence().toList() }
    }
}
