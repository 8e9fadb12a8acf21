/*
 * Drives the home screen's notifications tab under Robolectric against the server that the
 * StandInApp rule provides. The tab shows the unread count. Opening the list shows the two
 * notifications and clears the count, both on the server and in the label. Tapping the first
 * notification opens its section.
 */
package notifications

import android.widget.ListView
import android.widget.TextView
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class NotificationsViewTest {
    @get:Rule val app = StandInApp()
    private val server: FlapServer get() = app.server

    @Test
    fun theTabListsTheServersNotificationsAndATapOpensItsSection() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val tab = activity.findViewById<TextView>(R.id.notifications_tab)
        // The count arrives from the server after the activity starts, so the exact label is
        // asserted only once settle has seen the (2) suffix.
        settle { tab.text.endsWith("(2)") }
        assertEquals("Notifications (2)", tab.text.toString())

        tab.performClick()
        val list = activity.findViewById<ListView>(R.id.notifications_list)
        settle { (0 until list.adapter.count).any { (list.adapter.getItem(it) as NotificationItem).item != null } }

        // Entries whose item is null are left out of the compared texts.
        val texts = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as NotificationItem).item?.text }
        assertEquals(listOf("Walt followed Science", "Your magazine has ten readers"), texts)
        assertEquals(0, server.unreadNotifications("reader@example.com"))
        settle { tab.text.toString() == "Notifications" }
        assertEquals("Notifications", tab.text.toString())

        // Row 0 is the Science notification. Robolectric records the Intent it starts instead of
        // launching it, and nextStartedActivity reads that Intent back.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/topic/science", opened.getStringExtra("extra_section_id"))
    }
}
