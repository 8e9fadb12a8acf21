/*
 * Builds the home screen: a content frame above a bar of home, notifications and profile tabs. The
 * frame keeps the shown tab's view at index 0, with the profile container above it. Home and
 * notifications swap at index 0 through show, while the profile only toggles its container's
 * visibility, so hiding it reveals the tab beneath. createView must run first, since it binds the
 * home tab and sets followTabAnchor, which tryShowTooltip reads. Back first closes the profile,
 * then falls to the home tab's own handling.
 */
package flipboard.gui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import notifications.NotificationsView

/**
 * The home screen: the tab of the home carousel above a bar of tabs. The report, the screen name
 * and back presses go to the tab shown.
 */
class BottomNavUiPresenter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    private val homePresenter: HomeCarouselView,
    private var targetGroupId: String?
) {
    /** The bar of tabs, where the tips on the tabs point. */
    lateinit var followTabAnchor: View
        private set

    /**
     * These read from the home tab even while another tab shows.
     */
    val feedItems: List<FeedItem> get() = homePresenter.feedItems
    val section: Section? get() = homePresenter.currentSection
    val screenName: String get() = model.currentKey

    fun createView(): View {
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val content = FrameLayout(activity)
        content.addView(homePresenter.view)
        // Height 0 with weight 1 gives the content all the height the bar leaves.
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val bar = LinearLayout(activity).apply { id = R.id.bottom_nav_bar }
        val homeTab = TextView(activity).apply {
            setText(R.string.home_tab_title)
            gravity = android.view.Gravity.CENTER
            setOnClickListener {
                // A home tap closes the profile first. If home isn't attached it comes back; if it
                // is and no profile was closed, the tap acts as back inside home; a tap that only
                // closed the profile does nothing more.
                val profileWasShown = hideProfile()
                if (homePresenter.view.parent == null) show(content, homePresenter) else if (!profileWasShown) homePresenter.onBackPressed()
            }
        }
        bar.addView(homeTab, LinearLayout.LayoutParams(0, activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height), 1f))
        bar.addView(notificationsTab(content), LinearLayout.LayoutParams(0, activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height), 1f))
        val profileContainer = FrameLayout(activity).apply {
            id = R.id.profile_container
            visibility = View.GONE
        }
        // Added after home, so it draws over whatever sits at index 0.
        content.addView(profileContainer)
        val profileTab = TextView(activity).apply {
            id = R.id.profile_tab
            setText(R.string.profile_tab_title)
            gravity = android.view.Gravity.CENTER
            setOnClickListener { showProfile(profileContainer) }
        }
        bar.addView(profileTab, LinearLayout.LayoutParams(0, activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height), 1f))
        root.addView(bar)
        followTabAnchor = bar
        // The source comes from the launching intent, "unknown" when it is missing.
        homePresenter.bind("home_carousel", activity.intent.getStringExtra("flipboard_nav_from") ?: "unknown")
        return root
    }

    /** The notifications, made the first time their tab is pressed. */
    private val notificationsPresenter by lazy { NotificationsView(activity) }

    /** The tab that shows the notifications, with the count of unread ones. */
    private fun notificationsTab(content: FrameLayout) = TextView(activity).apply {
        id = R.id.notifications_tab
        setText(R.string.notifications_tab_title)
        gravity = android.view.Gravity.CENTER
        setOnClickListener {
            show(content, notificationsPresenter)
            // Binds on every tap, not just the first.
            notificationsPresenter.bind("notifications", "bottom_nav")
        }
        // With 3 unread the label is the title followed by "(3)"; 0 shows the bare title.
        NotificationsCountObserver.observeNotificationsCount(activity) { count ->
            text = if (count > 0) "${activity.getString(R.string.notifications_tab_title)} ($count)" else activity.getString(R.string.notifications_tab_title)
        }
        // Asks for a fresh count so the label fills in soon after the bar is built.
        FlipboardManager.instance.feedManager.fetchUnreadCount()
    }

    /** Shows [tab] under the profile's container, which is hidden. */
    private fun show(content: FrameLayout, tab: ContentHost) {
        // The profile is hidden first so the new tab can be seen.
        hideProfile()
        // Index 0 always holds the shown tab's view, since the profile container was added after
        // it, so this never removes the container.
        content.removeViewAt(0)
        content.addView(tab.view, 0)
    }

    fun handleNewIntent(page: Int, targetGroupId: String?, navFrom: String?) {
        // The home tab is bound again with the new intent's source, "unknown" when it has none.
        this.targetGroupId = targetGroupId
        homePresenter.bind("home_carousel", navFrom ?: "unknown")
    }

    /** Shows the tip that [show] makes over the bar of tabs; true when it showed one. */
    fun tryShowTooltip(show: (View) -> Boolean): Boolean = show(followTabAnchor)

    /**
     * Closing the profile uses up the press; otherwise only an attached home tab handles it, so on
     * notifications the press isn't consumed.
     */
    fun onBackPressed(): Boolean = hideProfile() || homePresenter.view.parent != null && homePresenter.onBackPressed()

    private var profileContainer: View? = null

    /** The profile tab: the user's profile over the home carousel, made the first time it is chosen. */
    private fun showProfile(container: View) {
        profileContainer = container
        // The fragment is made once; later taps only show the container again.
        if (activity.supportFragmentManager.findFragmentById(R.id.profile_container) == null) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.profile_container, app.account.SimpleContentGuideFragment().apply {
                    arguments = android.os.Bundle().apply { putString("flipboard_nav_from", "home_tab") }
                }).commitNow()
        }
        container.visibility = View.VISIBLE
    }

    /** Back to the home tab; false when it already shows. */
    private fun hideProfile(): Boolean {
        // False until the profile is first shown, since only then is the container known.
        val container = profileContainer?.takeIf { it.visibility == View.VISIBLE } ?: return false
        container.visibility = View.GONE
        return true
    }

    fun release() {
        // Only the home tab is reset.
        homePresenter.reset()
    }
}
