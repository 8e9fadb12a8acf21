package flipboard.service

import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.Observer

@RunWith(RobolectricTestRunner::class)
class SectionTest {

    private fun item(id: String, type: String = "post") = FeedItem().also { it.id = id; it.type = type }

    @Test
    fun followedSectionsStayAcrossRestartsAndAreFoundUnderEncodedIds() {
        FlipboardManager(RuntimeEnvironment.getApplication())
        val changed = User.eventBus.events().test()
        val board = Section("flipboard/user/7", "board", "Seven", "flipboard", null, false)
        FlipboardManager.instance.user.followSection(board)

        val restarted = FlipboardManager(RuntimeEnvironment.getApplication()).user
        assertEquals("Seven", restarted.findSection("flipboard/user%2F7")?.title)
        assertTrue(board.isFollowing)
        restarted.unfollowSection(restarted.findSection("flipboard/user/7")!!)
        assertNull(FlipboardManager(RuntimeEnvironment.getApplication()).user.findSection("flipboard/user/7"))
        changed.assertValueCount(2)
    }

    @Test
    fun aLateViewGetsTheHeldItemsAsAFinishedFetchAndPagingEndsWithoutANextPage() {
        val section = Section("topic/news", "topic", "News", "flipboard", null, false)
        val told = ArrayList<Pair<Section.SectionKey, Any?>>()
        section.addObserver(object : Observer<Section, Section.SectionKey, Any> {
            override fun onNotify(observable: Section, msg: Section.SectionKey, arg: Any?) {
                told += msg to arg
            }
        })
        section.isUpdating = true
        section.setTrailingItems(listOf(item("cover", "sectionCover"), item("a")))
        section.nextPageKey = "page2"
        section.isUpdating = false
        section.markUpdateComplete()
        assertEquals(listOf(Section.SectionKey.IN_PROGRESS to true, Section.SectionKey.IN_PROGRESS to false), told)
        assertFalse(section.isReachedEnd)
        assertSame(section.findItemById("cover"), section.coverItem)

        val replay = section.existingItems.test().values()
        assertTrue(replay.first() is Section.SectionEvent.FetchStarted && replay.last() is Section.SectionEvent.FetchEnded)
        assertEquals(listOf("cover", "a"), replay.filterIsInstance<Section.SectionEvent.Item>().map { it.item.id })

        section.neverLoadMore = true
        section.markUpdateComplete()
        assertTrue(section.isEof() && section.isReachedEnd)
    }
}
